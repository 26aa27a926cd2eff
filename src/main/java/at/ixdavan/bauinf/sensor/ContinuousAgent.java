/*
 * Reads a sensor continuously: run loops on processReading with no pause while isRunning is true,
 * and an exception from one reading is logged so the loop goes on. After the loop ends, cleanup is
 * called. shutdown interrupts the thread that entered run, to unblock a read waiting on stream IO.
 */
package at.ixdavan.bauinf.sensor;

import org.apache.log4j.Logger;

public class ContinuousAgent extends AbstractSensorAgent {
    /** logger for this class */
    private static final Logger logger = Logger.getLogger(ContinuousAgent.class);


    /** this thread, used to safely interrupt stream reading */
    private Thread worker;


    public ContinuousAgent(SensorDataFilter filter, SensorId sensorId,
                           SensorCommand command, DataFormatter formatter, int queueLength) {

        super(filter, sensorId, command, formatter, queueLength);
    }


    @Override
    public void run() {
        // This is set before the loop so shutdown can reach it; if shutdown comes before run
        // starts, worker is null and nothing is interrupted.
        this.worker = Thread.currentThread();

        logger.debug("ContinuousAgent started...");

        if (getCommand() == null) {
            // Thrown before the loop, so cleanup is not called in this case.
            throw new RuntimeException("no command to execute");
        }

        while (isRunning()) {
            try {
                processReading();
            } catch (Exception e) {
                logger.error("general error reading data", e);
            }
        }

        cleanup();
    }


    @Override
    protected void shutdown() {
        // interrupt read command, to avoid endless blocking per stream IO
        if (this.worker != null) {
            this.worker.interrupt();
        }
    }
}
