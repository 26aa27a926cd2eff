package at.ixdavan.bauinf.sensor;

import org.apache.log4j.Logger;

/**
 * Sensor agent that regularly polls a sensor.
 * 
 */
public class PollingAgent extends AbstractSensorAgent {
    /** logger for this class */
    private static final Logger logger = Logger.getLogger(PollingAgent.class);


    /** thread that this sensor is running on */
    private Thread worker;
    /** time in milliseconds to wait between the single polls */
    private long pollInterval;


    /**
     * Create new agent that polls the sensor with the given interval.
     * @param dataStrategy         the sensor data filter
     * @param sensorId             see class SensorId
     * @param queueLength          the size of the processing queue
     */
    public PollingAgent(SensorDataFilter dataStrategy, SensorId sensorId, SensorCommand command, 
                        DataFormatter formatter, int queueLength, long pollInterval) {

        super(dataStrategy, sensorId, command, formatter, queueLength);
        this.pollInterval = pollInterval;
    }


    /**
     * @return the time in milliseconds to wait between the single polls
     */
    public long getPollInterval() {
        return pollInterval;
    }

    /**
     * @param pollInterval         new value for the time in milliseconds to wait between the single polls
     */
    public void setPollInterval(long pollInterval) {
        this.pollInterval = pollInterval;

        logger.info("set polling interval to: " + pollInterval);
    }


    /**
     * Polls the sensor until the agent stops running, then cleans up.
     */
    @Override
    public void run() {
        this.worker = Thread.currentThread();

        // This value is replaced each loop with the remaining sleep time, not a point in time.
        long nextExecutionTime = System.currentTimeMillis();
        int readFrameCnt = 0;

        while (isRunning()) {
            try {
                long startTime = System.currentTimeMillis();

                // read from the sensor
                processReading();

                ++readFrameCnt;
                if (logger.isDebugEnabled() && readFrameCnt % 100 == 0) {
                    logger.debug("poll #" + readFrameCnt + " completed");
                }

                // calculate the time to wait
                nextExecutionTime = pollInterval - (System.currentTimeMillis() - startTime);
                if (nextExecutionTime < 0) {
                    // When negative, -nextExecutionTime + pollInterval is the time the poll took.
                    logger.warn("polling too slow: Needed " + (-nextExecutionTime + pollInterval)
                                + "ms, polling interval is set to: " + pollInterval + "ms");
                } else {
                    // An interrupt from shutdown ends this sleep through the catch below, then the
                    // loop checks isRunning.
                    Thread.sleep(nextExecutionTime);
                }
            } catch (Exception e) {
                logger.error(e);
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
