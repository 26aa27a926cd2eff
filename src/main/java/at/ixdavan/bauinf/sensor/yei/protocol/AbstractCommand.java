/*
 * Base class for request/reply commands. execute delegates to the subclass's sendAndParse, which
 * builds its frame, uses sendCommand and decodes the reply into values. copy returns a fresh
 * command from createCommand rather than a copy of this command's values, and getZ reads the first
 * decoded value.
 */
package at.ixdavan.bauinf.sensor.yei.protocol;

import at.ixdavan.bauinf.sensor.SensorCommand;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Base of the YEI 3-Space request commands: a frame of start byte, command byte, data and a
 * checksum is sent, and a fixed number of reply bytes is read back into values.
 */
public abstract class AbstractCommand extends SensorCommand {

    private static final Logger LOG = Logger.getLogger(AbstractCommand.class);

    /** the request frame sent to the sensor */
    protected byte[] command;

    /** the values decoded from the last reply */
    protected double[] values = new double[0];

    /** builds the frame of the streaming (short) request */
    protected abstract void buildShortCommand();

    /** builds the frame of the one-shot (long) request */
    protected abstract void buildLongCommand();

    /** @return a new command of the same kind */
    public abstract SensorCommand createCommand();

    /** sends the frame and decodes the reply into values */
    public abstract void sendAndParse(OutputStream out, InputStream in);

    /**
     * The YEI checksum: the sum of all bytes after the start byte, modulo 256.
     */
    protected static int checksum(byte[] frame) {
        int sum = 0;
        for (int i = 1; i < frame.length; i++) {
            // Bytes are masked to 0..255 because Java bytes are signed; a byte of 0xE2 would
            // otherwise add -30 instead of 226.
            sum += frame[i] & 0xff;
        }
        // For example, a command byte of 200 and a data byte of 100 sum to 300, which gives a
        // checksum of 44.
        return sum % 256;
    }

    /**
     * Writes the frame and reads length reply bytes.
     *
     * @return the reply, or null if it was incomplete or the stream failed
     */
    protected final byte[] sendCommand(OutputStream out, InputStream in, byte[] frame, int length) {
        try {
            out.write(frame);
            // The frame is flushed so it reaches the sensor before the read below blocks waiting
            // for the reply.
            out.flush();
            byte[] reply = new byte[length];
            int read = 0;
            // read may return fewer bytes than requested, so the loop runs until length bytes are
            // in. It blocks while the stream delivers nothing and has not ended.
            while (read < length) {
                int n = in.read(reply, read, length - read);
                // An end of stream before the reply is full returns null, never a partial reply.
                if (n < 0) {
                    LOG.warn("could only read " + read + " of " + length + " bytes");
                    return null;
                }
                read += n;
            }
            return reply;
        } catch (IOException e) {
            LOG.error("could not send command", e);
            return null;
        }
    }

    @Override
    public void execute(OutputStream output, InputStream input) {
        sendAndParse(output, input);
    }

    @Override
    public SensorCommand copy() {
        return createCommand();
    }

    @Override
    public double getZ() {
        // Returns zero when nothing has been decoded yet, since values starts empty.
        return values.length > 0 ? values[0] : 0;
    }
}
