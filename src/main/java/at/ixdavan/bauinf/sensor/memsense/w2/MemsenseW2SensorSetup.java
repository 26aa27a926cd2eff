/*
 * Manages the life cycle of a W2 gathering agent. start first probes the stream with
 * checkConfiguration and throws if no packet is decoded. It then creates a continuous agent, whose
 * formatter passes commands through unchanged and logs their data values, and hands it to the
 * manager's gathering thread. isActive, getAgent and pause all act on the agent field.
 */
package at.ixdavan.bauinf.sensor.memsense.w2;

import at.ixdavan.bauinf.sensor.AbstractSensorAgent;
import at.ixdavan.bauinf.sensor.ContinuousAgent;
import at.ixdavan.bauinf.sensor.SensorAgentInfo;
import at.ixdavan.bauinf.sensor.SensorCommand;
import at.ixdavan.bauinf.sensor.SensorDataFilter;
import at.ixdavan.bauinf.sensor.SensorId;
import at.ixdavan.bauinf.sensor.SensorManager;
import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.sensor.TabSeparatedFormatter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Sets up a MemSense W2 on a connection: checks that the device streams packets of the configured
 * ranges and starts the gathering agent that reads them through the connection's filter.
 */
public class MemsenseW2SensorSetup implements SensorAgentInfo {

    private static final Logger LOG = Logger.getLogger(MemsenseW2SensorSetup.class);

    /**
     * Null until start succeeds. pause stops the agent but keeps the reference, so isActive stays
     * true afterwards.
     */
    private AbstractSensorAgent agent = null;

    /**
     * Reads one packet from the stream.
     *
     * @return true if a complete packet was read and decoded
     */
    public boolean checkConfiguration(OutputStream out, InputStream in) {
        // The converters are set up before every probe, ahead of decoding its packet.
        MemsenseW2IMUCmd.MEMSENSE_W2_DATA.initConverters();
        MemsenseW2IMUCmd probe = new MemsenseW2IMUCmd();
        // The check rests only on the running flag the probe leaves after its single read.
        probe.execute(out, in);
        LOG.debug("MemSense W2 configuration check: " + probe.getRunning());
        return probe.getRunning();
    }

    /**
     * Starts the agent; the samples are read through the filter, which holds the connection.
     *
     * @throws IOException if no packet can be read from the stream
     */
    protected void start(SensorDataFilter filter, OutputStream out, InputStream in, String name) throws IOException {
        // Probing consumes one packet from the stream before the agent begins reading.
        if (!checkConfiguration(out, in)) {
            throw new IOException("no MemSense W2 packet received from " + name);
        }
        // The agent gets a fresh command rather than the probe. Its sensor id combines the W2 type
        // with the name given by the caller.
        agent = new ContinuousAgent(filter, new SensorId(SensorType.MEMSENSE_W2, name), new MemsenseW2IMUCmd(),
                new TabSeparatedFormatter() {
                    @Override
                    public SensorCommand convert(SensorCommand command) {
                        // Commands are not converted here; extractValues supplies the logged
                        // values from the raw W2 data.
                        return command;
                    }

                    @Override
                    protected double[] extractValues(SensorCommand command) {
                        return MemsenseW2IMUCmd.getData((MemsenseW2IMUCmd) command);
                    }
                }, SensorManager.IMU_SAMPLE_THRESHOLD);
        // The agent is stored before its thread starts, so isActive is already true at this point.
        SensorManager.startGatheringThread(agent);
    }

    /** Stops reading samples. */
    public void pause() {
        if (agent != null) {
            agent.stop();
        }
    }

    @Override
    public boolean isActive() {
        return agent != null;
    }

    @Override
    public AbstractSensorAgent getAgent() {
        return agent;
    }

    @Override
    public List<String> getDetails() {
        List<String> details = new ArrayList<String>();
        // A single entry describing the W2 data layout.
        details.add(MemsenseW2IMUCmd.MEMSENSE_W2_DATA.describe());
        return details;
    }
}
