/*
 * Drives a vibro-tactile device by turning direction, pulse, pause and intensity settings into
 * VibroTacCommand objects and handing them to a SensorDataFilter. The last command the sensor
 * accepted is kept as the base, so each call changes only the settings it passes. Both public
 * methods lock on the same instance.
 */
package at.ixdavan.bauinf.io.vibroTac;

import at.ixdavan.bauinf.sensor.SensorDataFilter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class VibroTac {

    private static final Logger logger = Logger.getLogger(VibroTac.class);

    private final SensorDataFilter sensor;

    private VibroTacCommand command = new VibroTacCommand();

    public enum Direction {

        STRAIGHT_AHEAD("L1R1"),
        LEFT("L1R0"),
        RIGHT("L0R1");
        private final String command;

        private Direction(final String command) {
            this.command = command;
        }

        public String getCommand() {
            return command;
        }
    }

    public VibroTac(final SensorDataFilter sensor) {
        this.sensor = sensor;
        logger.setLevel(Level.DEBUG);
    }

    /**
     * Null arguments keep the value from the last accepted command. An out-of-range value makes a
     * setter throw before the sensor sees anything, so the stored command stays unchanged.
     */
    public synchronized boolean sendCommand(final Direction direction, final Integer pulseTime, 
            final Integer pauseTime, final Integer intensity) {
        final VibroTacCommand cmd = new VibroTacCommand(command);
        if(direction != null) {
            cmd.setDirection(direction);
        }
        if(pulseTime != null) {
            cmd.setPulseTime(pulseTime);
        }
        if(pauseTime != null) {
            cmd.setPauseTime(pauseTime);
        }
        if(intensity != null) {
            cmd.setIntensity(intensity);
        }
        // Only a command the sensor accepts becomes the new base; a rejected one is dropped.
        final boolean success = sensor.accept(cmd);
        if(success) {
            command = cmd;
        }
        if(logger.isDebugEnabled()) {
            logger.debug("command " + cmd + " successfull = " + success);
        }
        return success;
    }

    public synchronized VibroTacCommand getCommand() {
        return new VibroTacCommand(command);
    }
}
