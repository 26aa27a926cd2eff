/*
 * Switches the sensor's continuous output on or off: execute sends code 0x10, a zero byte and the
 * mode. Turning it off ignores the reply and discards whatever bytes are still pending, while any
 * other mode counts as running only if the reply echoes the code, the zero and the mode.
 */
package at.ixdavan.bauinf.sensor.microstrain;

import at.ixdavan.bauinf.sensor.SensorCommand;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class SetContinuousModeCmd extends MicroStrainCommand {
    public static final int CMD_CODE = 0x10;
    public static final int PAYLOAD_LENGTH = 0x07;
    public static final int MODE_OFF = 0x0000;
    private static final Logger LOG = Logger.getLogger(SetContinuousModeCmd.class);
    public final int mode;

    public SetContinuousModeCmd(final int mode) {
        this.mode = mode;
    }

    @Override
    public double getZ() {
        throw new RuntimeException("SetContinuousMode cannot return time value");
    }

    @Override
    public void execute(final OutputStream os, final InputStream is) {
        setRunning(false);
        final int[] response = super.sendCommand(os, is, new int[]{
                CMD_CODE, 0x00, mode
        }, PAYLOAD_LENGTH);

        // With mode off the reply is not checked; running becomes true once pending input is
        // discarded, and stays false if draining throws.
        if (mode == MODE_OFF) {
            try {
                drainStream(is);
                setRunning(true);
            } catch (final IOException ex) {
                LOG.error("could not execute SetContinuousMode", ex);
            }
        }

        if (mode != MODE_OFF) {
            // A null response leaves running false.
            if (response != null) {
                final boolean success = response[0] == CMD_CODE && response[1] == 0x00 && response[2] == mode;
                setRunning(success);
            }
        }
    }

    private void drainStream(final InputStream is) throws IOException {
        try {
            // The 20 ms pause lets bytes already in transit arrive before available() is polled;
            // an interrupt only cuts the pause short.
            Thread.sleep(20);
        } catch (final InterruptedException e) {
            LOG.debug("InterruptedException while cleaning up continuous mode");
        }
        while (is.available() > 0) {
            try {
                is.read();
            } catch (final IOException ex) {
                LOG.error("could not clean up continuous mode", ex);
            }
        }
    }

    @Override
    public SensorCommand copy() {
        return new SetContinuousModeCmd(mode);
    }
}
