/*
 * Tests PositionSourceManager.createProviders and the providers it returns, fed either directly
 * through Source or by replaying a sensor log written to a temporary file. listen registers a
 * PositionListener that collects every position into a queue, and the tests poll that queue with
 * timeouts and check positions and distances. Samples are sent only once the provider's transform
 * thread consumes them: Source.started waits until a queue has been created, and
 * awaitTransformThreads waits until the transform threads wait, before the player starts. tearDown
 * resets the application state and removes the MicroStrain integration property one test sets, so
 * neither carries into the next test.
 */
package at.ixdavan.bauinf.position;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.io.SensorLogFile;
import at.ixdavan.bauinf.player.SampleBroadcaster;
import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.SensorCommand;
import at.ixdavan.bauinf.sensor.SensorId;
import at.ixdavan.bauinf.sensor.SensorTestSupport;
import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.sensor.SensorFactory;
import at.ixdavan.bauinf.sensor.SensorLoader;
import at.ixdavan.bauinf.sensor.SensorManager;
import at.ixdavan.bauinf.sensor.SensorSource;
import at.ixdavan.bauinf.sensor.xsens.XsensFileReader;
import at.ixdavan.bauinf.sensor.drm.HoneywellDrm4000Sensor;
import at.ixdavan.bauinf.sensor.lpms.DataConfiguration;
import at.ixdavan.bauinf.sensor.lpms.stream.LpmsSample;
import at.ixdavan.bauinf.sensor.ublox.NavPosLLHCmd;
import at.ixdavan.bauinf.utils.ApplicationState;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * PositionSourceManager creates the provider for each sensor type, and the provider turns the
 * sensor's samples into positions.
 */
public class PositionSourceManagerTest {

    /**
     * A per-test rule, so each replay test gets a fresh folder and can create its own walk.txt.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        // Undoes the state the tests change: the application state and the property set by
        // microStrainIntegration2HeadsStepsByMagneticField.
        ApplicationState.reset();
        SensorTestSupport.general().getProperties().remove("default_microstrain_integration_class");
    }

    /** a replayed sensor; the transform thread takes its queue once it runs */
    static class Source extends SampleBroadcaster {
        /**
         * Counted down on the first createQueue, the signal that a consumer has taken the queue.
         */
        final CountDownLatch consumer = new CountDownLatch(1);

        Source(SensorType type) {
            super(new SensorId(type, "test"));
            // Resumed at construction; the loader-created sensors in the replay tests are resumed
            // by the tests themselves.
            resume();
        }

        @Override
        public synchronized BlockingQueue<SensorCommand[]> createQueue() {
            // The queue is created by the superclass before the latch opens, so it exists when
            // started returns.
            BlockingQueue<SensorCommand[]> queue = super.createQueue();
            consumer.countDown();
            return queue;
        }

        Source started() throws InterruptedException {
            // Fails after 5 s instead of hanging when no transform thread ever takes a queue.
            assertTrue(consumer.await(5, TimeUnit.SECONDS));
            return this;
        }
    }

    static Source source(SensorType type) {
        return new Source(type);
    }

    static BlockingQueue<TimestampedPosition> listen(PositionProvider provider) {
        final BlockingQueue<TimestampedPosition> received = new LinkedBlockingQueue<TimestampedPosition>();
        ((AbstractPositionSource) provider).setSource(new PositionListener() {
            @Override
            public void onPosition(TrackOwner sender, TimestampedPosition position) {
                // The queue is unbounded, so add never blocks the thread delivering positions.
                received.add(position);
            }
        });
        return received;
    }

    @Test
    public void providersPerTypeAndGpsFixesBecomeLocalPositions() throws Exception {
        SensorTestSupport.general();
        PositionSourceManager manager = new PositionSourceManager();
        Source gps = source(SensorType.UBLOX_MAX7);
        // One list entry per source, in order; NETWORK_POSITIONS gets null, and the manager keeps
        // only the two real providers.
        List<PositionProvider> providers = manager.createProviders(gps, source(SensorType.DRM4000), source(SensorType.NETWORK_POSITIONS));
        assertEquals(3, providers.size());
        assertTrue(providers.get(1) instanceof HoneywellDrm4000Sensor);
        assertNull(providers.get(2));
        assertEquals(2, manager.getProviders().size());

        BlockingQueue<TimestampedPosition> received = listen(providers.get(0));
        // Waits for the consumer before accept so neither GPS sample is lost.
        gps.started();
        // 0.0001317 degrees of longitude are about 10 m at 47 degrees north
        NavPosLLHCmd template = new NavPosLLHCmd();
        // The first value becomes the timestamp (100, then 101); the second sample changes only
        // the second value, by 0.0001317, which the comment above puts at about 10 m.
        gps.accept(template.fromValues(new double[]{100, 15.4495, 47.0682, 400, 350, 2, 3}));
        gps.accept(template.fromValues(new double[]{101, 15.4496317, 47.0682, 400, 350, 2, 3}));
        TimestampedPosition first = received.poll(5, TimeUnit.SECONDS);
        TimestampedPosition second = received.poll(5, TimeUnit.SECONDS);
        assertNotNull(second);
        assertEquals(100, first.timestamp, 0);
        assertEquals(101, second.timestamp, 0);
        // The two positions must be 10.0 m apart within 0.1 m.
        assertEquals(10.0, second.distanceTo(first), 0.1);
        assertTrue(((RawPosition) second).hasCoordinate());
        manager.shutdown();
    }

    /** a sample file line of LPMS: count, acc, gyro, magnet, quaternion, pressure */
    private static double[] imuSample(double t, double ax, double noise) {
        // In the still phase the noise alternates sign between samples, so its average is zero.
        return new double[]{t, ax + noise, noise, 9.81 - noise, noise, -noise, noise, 0.2, 0, 0.4, 1, 0, 0, 0, 1000};
    }

    /**
     * 3 s of standing still, one step (0.5 s of 5 m/s^2 forward, 0.5 s braking) and a stop go into
     * a new LPMS provider, which calibrates on the still phase and integrates the step.
     */
    @Test
    public void lpmsSamplesAreCalibratedAndIntegratedIntoSteps() throws Exception {
        SensorTestSupport.general();
        PositionSourceManager manager = new PositionSourceManager();
        Source imu = source(SensorType.LPMS_B_BT);
        // A single source gives a single provider at index 0.
        BlockingQueue<TimestampedPosition> received = listen(manager.createProviders(imu).get(0));
        imu.started();
        LpmsSample factory = new LpmsSample(DataConfiguration.MINIMAL_CONFIG);
        double t = 0;
        // 300 samples at 0.01 s steps make the 3 s still phase, with noise of plus and minus 0.01.
        for (int i = 0; i < 300; i++, t += 0.01) {
            imu.accept(factory.create(imuSample(t, 0, (i % 2 == 0 ? 0.01 : -0.01))));
        }
        // 50 samples of +5 then 50 of -5 m/s^2: speed peaks at 2.5 m/s after 0.5 s, each half
        // covers 0.5 * 5 * 0.5^2 = 0.625 m, 1.25 m in all.
        for (int i = 0; i < 100; i++, t += 0.01) {
            imu.accept(factory.create(imuSample(t, i < 50 ? 5 : -5, 0)));
        }
        // 20 samples without acceleration, the stop after the step.
        for (int i = 0; i < 20; i++, t += 0.01) {
            imu.accept(factory.create(imuSample(t, 0, 0)));
        }
        TimestampedPosition step = received.poll(5, TimeUnit.SECONDS);
        manager.shutdown();
        assertNotNull(step);
        // The step must match the 1.25 m from the trace above, within 0.1 m.
        assertEquals(1.25, step.x, 0.1);
    }

    /** an Xsens MTi line of the standard data configuration: sample time, acc, gyro, magnet, quaternion, pressure */
    private static String xsens(double t, double az, double noise) {
        // Tab-separated values in the order the doc comment gives.
        return t + "\t" + noise + "\t" + (-noise) + "\t" + (az + noise) + "\t" + noise + "\t" + (-noise) + "\t" + noise
                + "\t0.2\t0\t0.4\t1\t0\t0\t0\t1000";
    }

    /** a MicroStrain line: time, acc, gyro, magnet, quaternion */
    private static String microStrain(double t, double ax, double az, double mx, double my) {
        // Only time, two acceleration axes and two magnetic axes vary; the other columns are
        // fixed.
        return t + "\t" + ax + "\t0\t" + az + "\t0\t0\t0\t" + mx + "\t" + my + "\t0.4\t1\t0\t0\t0";
    }

    /** waits until every transform thread waits for samples, so the replay loses none */
    private static void awaitTransformThreads() throws InterruptedException {
        // Polls every 20 ms for at most 5 s; after that the replay starts anyway.
        boolean waiting = false;
        for (long end = System.currentTimeMillis() + 5000; !waiting && System.currentTimeMillis() < end; Thread.sleep(20)) {
            waiting = true;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // Threads with any other name count as waiting, so with no transform thread at all
                // the wait ends at once.
                waiting &= !thread.getName().equals("Data Transformation Thread") || thread.getState() == Thread.State.WAITING;
            }
        }
    }

    @Test
    public void replayedXsensAndMicroStrainWalksGivePositions() throws Exception {
        SensorTestSupport.general();
        File log = tmp.newFile("walk.txt");
        SensorId xsens = new SensorId(SensorType.XSENS_MTI, "imu");
        SensorId microStrain = new SensorId(SensorType.MICROSTRAIN, "imu");
        // The log holds both sensors; the Xsens header lines of the standard configuration go in
        // before any sample.
        SensorLogFile file = SensorLogFile.createWithSensors(new FileWriter(log), Arrays.asList(xsens, microStrain));
        for (String line : XsensFileReader.headerLines(at.ixdavan.bauinf.sensor.xsens.DataConfiguration.standardConfig)) {
            file.write(xsens, line);
        }
        // 3 s standing, 8 s walking (Xsens on the body: a heel strike every 0.8 s; MicroStrain:
        // 2 steps a second), 2 s standing; 100 samples a second
        for (int i = 0; i < 1300; i++) {
            // Samples 300 to 1099 are the walk, i.e. from 3 s to 11 s.
            boolean walking = i >= 300 && i < 1100;
            // strike repeats every 80 samples (0.8 s) and step every 50 (0.5 s), both counted from
            // the start of the walk.
            int strike = (i - 300) % 80, step = (i - 300) % 50;
            // Vertical acceleration is 9.81 plus 6 for the first 3 samples of each strike and
            // minus 6 for the next 3: i = 380 gives 15.81, i = 384 gives 3.81.
            file.write(xsens, xsens(i / 100.0, 9.81 + (walking && strike < 6 ? (strike < 3 ? 6 : -6) : 0), i % 2 == 0 ? 0.005 : -0.005));
            // MicroStrain: forward +3 for the first half of each step and -3 for the second, with
            // an 8 m/s^2 sine over the 50-sample step on top of -9.81.
            file.write(microStrain, microStrain(i / 100.0, walking ? (step < 25 ? 3 : -3) : 0,
                    -9.81 + (walking ? 8 * Math.sin(2 * Math.PI * step / 50) : 0), 0.2, 0));
        }
        file.close();

        SensorLoader loader = new SensorManager().loadSensorFile(log, null);
        PositionSourceManager manager = new PositionSourceManager();
        // Providers come in sensor order, so index i below pairs sensor i with provider i.
        List<PositionProvider> providers = manager.createProviders(loader.getSensors().toArray(new SensorSource[0]));
        Map<SensorType, BlockingQueue<TimestampedPosition>> received = new HashMap<SensorType, BlockingQueue<TimestampedPosition>>();
        for (int i = 0; i < providers.size(); i++) {
            received.put(loader.getSensors().get(i).getInfo().type, listen(providers.get(i)));
            // Each sensor is resumed only after its listener is set.
            loader.getSensors().get(i).resume();
        }
        awaitTransformThreads();
        // The player starts only after the transform threads wait, so no replayed sample is
        // dropped.
        loader.getPlayer().start();

        // Xsens: a step of 0.9 m at each heel strike
        TimestampedPosition p = null;
        for (int n = 1; n <= 5; n++) {
            p = received.get(SensorType.XSENS_MTI).poll(10, TimeUnit.SECONDS);
            // Distance 0.9 * n from the origin, within 1e-9: step 3 must be at exactly 2.7 m, so
            // the steps lie on a straight line from the start.
            assertEquals(0.9 * n, Math.hypot(p.x, p.y), 1e-9);
        }
        // MicroStrain: positions at least 0.1 m apart
        BlockingQueue<TimestampedPosition> microStrainPositions = received.get(SensorType.MICROSTRAIN);
        TimestampedPosition first = microStrainPositions.poll(10, TimeUnit.SECONDS);
        // The second position is skipped; the third is compared with the first.
        microStrainPositions.poll(10, TimeUnit.SECONDS);
        p = microStrainPositions.poll(10, TimeUnit.SECONDS);
        assertTrue(Math.hypot(p.x - first.x, p.y - first.y) > 0.15);
        manager.shutdown();
    }

    /** Integration2 heads its steps by gravity and magnetic field: a field along the sensor's y axis gives steps along y */
    @Test
    public void microStrainIntegration2HeadsStepsByMagneticField() throws Exception {
        // Selects Integration2 for MicroStrain sensors; tearDown removes the property again.
        SensorTestSupport.general().setProperty("default_microstrain_integration_class", "at.ixdavan.bauinf.sensor.microstrain.Integration2");
        File log = tmp.newFile("walk.txt");
        SensorId microStrain = new SensorId(SensorType.MICROSTRAIN, "imu");
        SensorLogFile file = SensorLogFile.createWithSensors(new FileWriter(log), Arrays.asList(microStrain));
        // 3 s standing, then 2 steps a second
        for (int i = 0; i < 600; i++) {
            // The magnetic field lies only along the sensor's y axis (mx 0, my 0.2), and steps
            // start at 3 s.
            file.write(microStrain, microStrain(i / 100.0, 0, -9.81 + (i >= 300 ? 8 * Math.sin(2 * Math.PI * (i - 300) / 50) : 0), 0, 0.2));
        }
        file.close();
        SensorLoader loader = new SensorManager().loadSensorFile(log, null);
        PositionSourceManager manager = new PositionSourceManager();
        BlockingQueue<TimestampedPosition> received = listen(manager.createProviders(loader.getSensors().get(0)).get(0));
        loader.getSensors().get(0).resume();
        awaitTransformThreads();
        loader.getPlayer().start();
        TimestampedPosition p = received.poll(10, TimeUnit.SECONDS);
        manager.shutdown();
        assertEquals(0, p.x, 1e-6);
        // The step must be 0.9 m along y; the sign of y is not checked.
        assertEquals(0.9, Math.abs(p.y), 1e-6);
    }
}
