/*
 * Records four u-blox frames through a ContinuousAgent into both its sample queue and the sensor
 * log, then reloads the log and checks replay spacing and values. streamOf feeds the agent one
 * command every 150 ms, SensorManager writes samples to the log in the temp folder, and
 * SensorLoader's Player pushes them back into a queue. The log directory comes from the shared
 * General configuration, so that property is set before initSampleFile.
 */
package at.ixdavan.bauinf.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.sensor.ublox.NavPosLLHCmd;
import at.ixdavan.bauinf.sensor.ublox.UbloxPassThroughFilter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SensorManager runs an agent over a device stream into the sample queue and the sensor log;
 * SensorLoader and Player replay that log with its timing.
 */
public class SensorRecordingTest {

    /**
     * A fresh directory per test, so the single log file found later is the one just written.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * reads every command from one stream, as the Bluetooth connection does from its socket, one
     * sample every 150 ms
     */
    static SensorDataFilter streamOf(final InputStream in) {
        // Each accept decodes one command from the shared stream and returns that command's
        // running flag as its result.
        return new SensorDataFilter() {
            @Override
            public void reset() {
            }

            @Override
            public boolean accept(SensorCommand sample) {
                try {
                    // The delay spaces samples in real time, which the replay timing check relies
                    // on.
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    // An interrupt ends reading by rejecting the sample.
                    return false;
                }
                sample.execute(null, in);
                return sample.getRunning();
            }
        };
    }

    @Test
    public void agentFillsQueueAndLogWhichReplaysWithTiming() throws Exception {
        SensorTestSupport.general().setProperty("sensor_sample_output_dir", tmp.getRoot().getPath());
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        for (int i = 0; i < 4; i++) {
            // tow is 100000 + 200·i ms and lon rises by 1 per frame; hAcc of 2000 mm keeps every
            // position accepted.
            byte[] f = DeviceStreamTest.ubloxFrame(100000 + 200 * i, 154495000 + i, 470682000, 350000, 2000);
            frames.write(f, 0, f.length);
        }
        SensorId id = new SensorId(SensorType.UBLOX_MAX7, "gps");
        final ContinuousAgent agent = new ContinuousAgent(streamOf(new ByteArrayInputStream(frames.toByteArray())),
                id, new NavPosLLHCmd(), new UbloxPassThroughFilter(), 2);
        SensorAgentInfo info = new SensorAgentInfo() {
            public boolean isActive() { return true; }
            public AbstractSensorAgent getAgent() { return agent; }
            // Written into the log header, which is checked below.
            public List<String> getDetails() { return Collections.singletonList("# u-blox MAX-7"); }
        };

        SensorManager manager = new SensorManager();
        // Sample file initialised, sensor started, logging started, and the queue created before
        // the agent resumes and the gathering thread starts.
        manager.initSampleFile();
        assertEquals(SensorManager.SampleFileState.INITIALIZED, manager.getSampleFileState());
        manager.startSensor(info, true);
        manager.startLogging();
        BlockingQueue<SensorCommand[]> queue = agent.createQueue();
        agent.resume();
        SensorManager.startGatheringThread(agent);

        SensorCommand[] first = queue.poll(5, TimeUnit.SECONDS);
        SensorCommand[] second = queue.poll(5, TimeUnit.SECONDS);
        assertNotNull(second);
        assertEquals(2, first.length);
        // getZ is tow in seconds: 100200 ms gives 100.2 and 100600 ms gives 100.6.
        assertEquals(100.2, first[1].getZ(), 1e-9);
        assertEquals(100.6, second[1].getZ(), 1e-9);
        manager.stopSensor(id);
        // The log is read only after the sensor is stopped and the file closed.
        manager.closeSampleFile();

        File[] logs = tmp.getRoot().listFiles();
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()));
        assertTrue(log, log.contains("u-blox MAX-7"));

        SensorLoader loader = new SensorManager().loadSensorFile(logs[0], SensorType.UBLOX_MAX7);
        assertNotNull(loader);
        // As with the live agent, the queue is created and the sensor resumed before the player
        // starts.
        BlockingQueue<SensorCommand[]> replay = loader.getSensors().get(0).createQueue();
        loader.getSensors().get(0).resume();
        long start = System.currentTimeMillis();
        loader.getPlayer().start();
        double[] lastValues = null;
        for (int i = 0; i < 4; i++) {
            SensorCommand[] item = replay.poll(5, TimeUnit.SECONDS);
            lastValues = NavPosLLHCmd.valuesOf((NavPosLLHCmd) item[0]);
        }
        long elapsed = System.currentTimeMillis() - start;
        // Three gaps of at least 150 ms give at least 450 ms if timing is kept; 3000 ms bounds a
        // stalled replay.
        assertTrue("replay took " + elapsed + " ms", elapsed >= 400 && elapsed < 3000);
        // The last replayed sample is frame 3: 154495003 × 1e-7 = 15.4495003°.
        assertEquals(15.4495003, lastValues[NavPosLLHCmd.FIELD_LON], 1e-9);
    }
}
