/*
 * Holds one vibro-tactile setting and, when executed, writes it as an ASCII command string to an
 * output stream. It then reads the same number of bytes back and treats an exact echo as
 * acknowledgement. The running flag inherited from SensorCommand is cleared before sending and set
 * only from that echo check, so it reports whether the last execution was confirmed.
 */
package at.ixdavan.bauinf.io.vibroTac;

import at.ixdavan.bauinf.sensor.SensorCommand;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.apache.log4j.Logger;

public class VibroTacCommand extends SensorCommand {

    private static final char PULSE_PREFIX = 'S';

    private static final char PAUSE_PREFIX = 'P';

    private static final char INTENSITY_PREFIX = 'I';

    private static final Logger logger = Logger.getLogger(VibroTacCommand.class);

    private static final NumberFormat twoDigitFormat = new DecimalFormat("00");

    private static final NumberFormat threeDigitFormat = new DecimalFormat("000");

    private static final Charset usAsciiCharset = Charset.forName("US-ASCII");

    /**
     * These defaults give STRAIGHT_AHEAD with zero pulse, pause and intensity, which is the state
     * VibroTac starts from.
     */
    private VibroTac.Direction direction = VibroTac.Direction.STRAIGHT_AHEAD;

    private int pulseTime = 0;

    private int pauseTime = 0;

    private int intensity = 0;

    private double level = -1;

    public VibroTacCommand() {
    }

    public VibroTacCommand(final VibroTac.Direction direction, final int pulseTime, final int pauseTime, final int intensity) {
        this.direction = direction;
        this.pulseTime = pulseTime;
        this.pauseTime = pauseTime;
        this.intensity = intensity;
    }

    public VibroTacCommand(final VibroTacCommand vibroTacCommand) {
        direction = vibroTacCommand.direction;
        pulseTime = vibroTacCommand.pulseTime;
        pauseTime = vibroTacCommand.pauseTime;
        intensity = vibroTacCommand.intensity;
    }

    public void setDirection(final VibroTac.Direction direction) {
        this.direction = direction;
    }

    public int getPulseTime() {
        return pulseTime;
    }

    /**
     * The [0, 99] range keeps the value within the two digits that buildCommandString pads it to.
     */
    public void setPulseTime(final int pulseTime) {
        if(pulseTime < 0 || pulseTime > 99) {
            throw new IllegalArgumentException("pulse time (" + pulseTime + ") must be in [0, 99]");
        }
        this.pulseTime = pulseTime;
    }

    public int getPauseTime() {
        return pauseTime;
    }

    public void setPauseTime(final int pauseTime) {
        if(pauseTime < 0 || pauseTime > 99) {
            throw new IllegalArgumentException("pause time (" + pauseTime + ") must be in [0, 99]");
        }
        this.pauseTime = pauseTime;
    }

    public int getIntensity() {
        return intensity;
    }

    /**
     * Intensity may reach 100, which is why it gets a three-digit field in the command string.
     */
    public void setIntensity(final int intensity) {
        if(intensity < 0 || intensity > 100) {
            throw new IllegalArgumentException("intensity (" + intensity + ") must be in [0, 100]");
        }
        this.intensity = intensity;
    }

    @Override
    public SensorCommand copy() {
        return new VibroTacCommand();
    }

    @Override
    public double getZ() {
        return level;
    }

    @Override
    public void execute(final OutputStream out, final InputStream in) {
        // Cleared first, so a failed write or read leaves the command marked as not running.
        super.setRunning(false);
        final String commandString = buildCommandString();
        final byte[] buffer = commandString.getBytes(usAsciiCharset);
        try {
            out.write(buffer);
            out.flush();
        } catch(IOException e) {
            logger.error("could not transmit command", e);
        }
        try { // test response
            // The reply must be as long as what was sent; a short read fails the check before any
            // byte is compared.
            final int[] readBuffer = new int[buffer.length];
            final int bytesRead = readBytes(in, readBuffer, 0, readBuffer.length);
            boolean ack = bytesRead == readBuffer.length;
            // Each sent byte must equal the byte read at the same position, and the loop stops at
            // the first mismatch.
            for(int i = 0; ack && i < bytesRead; i++) {
                ack = ack && buffer[i] == readBuffer[i];
            }
            super.setRunning(ack);
            logger.debug("executed successfully: " + commandString);
        } catch(IOException e) {
            logger.error("could not read acknowledge of command: " + commandString, e);
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("direction: ").append(direction);
        sb.append(", pause time: ").append(pauseTime);
        sb.append(", pulse time: ").append(pulseTime);
        sb.append(", intensity: ").append(intensity);
        return sb.toString();
    }

    /**
     * Fields appear in direction, pause, pulse, intensity order, with the numbers padded to at
     * least two, two and three digits. Example: STRAIGHT_AHEAD, pause 5, pulse 10 and intensity 80
     * give "L1R1" + "P05" + "S10" + "I080" = "L1R1P05S10I080".
     */
    private String buildCommandString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(direction.getCommand());
        sb.append(PAUSE_PREFIX).append(twoDigitFormat.format(pauseTime));
        sb.append(PULSE_PREFIX).append(twoDigitFormat.format(pulseTime));
        sb.append(INTENSITY_PREFIX).append(threeDigitFormat.format(intensity));
        return sb.toString();
    }
}
