package at.ixdavan.bauinf.position;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.player.SampleBroadcaster;
import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.SensorCommand;
import at.ixdavan.bauinf.sensor.SensorId;
import at.ixdavan.bauinf.sensor.SensorTestSupport;
import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.sensor.drm.HoneywellDrm4000Sensor;
import at.ixdavan.bauinf.sensor.lpms.DataConfiguration;
import at.ixdavan.bauinf.sensor.lpms.stream.LpmsSample;
import at.ixdavan.bauinf.sensor.ublox.NavPosLLHCmd;
import at.ixdavan.bauinf.utils.ApplicationState;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * PositionSourceManager creates the provider for each sensor type, and the provider turns the
 * sensor's samples into positions.
 */
public class PositionSourceManagerTest {

    @After
    public void tearDown() {
        ApplicationState.reset();
    }

    /** a replayed sensor; the transform thread takes its queue once it runs */
    static class Source extends SampleBroadcaster {
        final CountDownLatch consumer = new CountDownLatch(1);

        Source(SensorType type) {
            super(new SensorId(type, "test"));
            resume();
        }

        @Override
        public synchronized BlockingQueue<SensorCommand[]> createQueue() {
            BlockingQueue<SensorCommand[]> queue = super.createQueue();
            consumer.countDown();
            return queue;
        }

        Source started() throws InterruptedException {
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
        List<PositionProvider> providers = manager.createProviders(gps, source(SensorType.DRM4000), source(SensorType.NETWORK_POSITIONS));
        assertEquals(3, providers.size());
        assertTrue(providers.get(1) instanceof HoneywellDrm4000Sensor);
        assertNull(providers.get(2));
        assertEquals(2, manager.getProviders().size());

        BlockingQueue<TimestampedPosition> received = listen(providers.get(0));
        gps.started();
        // 0.0001317 degrees of longitude are about 10 m at 47 degrees north
        NavPosLLHCmd template = new NavPosLLHCmd();
        gps.accept(template.fromValues(new double[]{100, 15.4495, 47.0682, 400, 350, 2, 3}));
        gps.accept(template.fromValues(new double[]{101, 15.4496317, 47.0682, 400, 350, 2, 3}));
        TimestampedPosition first = received.poll(5, TimeUnit.SECONDS);
        TimestampedPosition second = received.poll(5, TimeUnit.SECONDS);
        assertNotNull(second);
        assertEquals(100, first.timestamp, 0);
        assertEquals(101, second.timestamp, 0);
        assertEquals(10.0, second.distanceTo(first), 0.1);
        assertTrue(((RawPosition) second).hasCoordinate());
        manager.shutdown();
    }

    /** a sample file line of LPMS: count, acc, gyro, magnet, quaternion, pressure */
    private static double[] imuSample(double t, double ax, double noise) {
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
        BlockingQueue<TimestampedPosition> received = listen(manager.createProviders(imu).get(0));
        imu.started();
        LpmsSample factory = new LpmsSample(DataConfiguration.MINIMAL_CONFIG);
        double t = 0;
        for (int i = 0; i < 300; i++, t += 0.01) {
            imu.accept(factory.create(imuSample(t, 0, (i % 2 == 0 ? 0.01 : -0.01))));
        }
        for (int i = 0; i < 100; i++, t += 0.01) {
            imu.accept(factory.create(imuSample(t, i < 50 ? 5 : -5, 0)));
        }
        for (int i = 0; i < 20; i++, t += 0.01) {
            imu.accept(factory.create(imuSample(t, 0, 0)));
        }
        TimestampedPosition step = received.poll(5, TimeUnit.SECONDS);
        manager.shutdown();
        assertNotNull(step);
        assertEquals(1.25, step.x, 0.1);
    }
}
