/*
 * Builds and reads framed messages. A frame is preamble 0xFA, bus id 0xFF, message id, a length
 * byte (or 0xFF followed by two length bytes), then the payload and a checksum. send builds a
 * frame from a payload and writes it. readMessage reads the header, then the payload and checksum,
 * and checks the sum. frame, headerLength and dataLength are shared state: readMessage sets them,
 * and subclasses then read the payload from frame starting at headerLength. The running flag
 * reports whether the last send or read succeeded.
 */
package at.ixdavan.bauinf.sensor.xsens.command;

import at.ixdavan.bauinf.sensor.ByteUtils;
import at.ixdavan.bauinf.sensor.SensorCommand;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public abstract class XsensMessage extends SensorCommand {

    public static final double SCALE_HUNDREDTH = 1d / 100d;
    public static final int UINT16_RANGE = 65536;
    public static final double SCALE_GYRO = UINT16_RANGE / 100d;
    /**
     * Preamble, bus id, message id and one length byte.
     */
    public static final int HEADER_SIZE = 3 + 1;
    /**
     * The extended header adds two length bytes (6), and the checksum makes the overhead 7 bytes
     * in all.
     */
    public static final int FRAME_OVERHEAD = HEADER_SIZE + 2;
    public static final int LENGTH_INDEX = 3;
    public static final int MAX_PAYLOAD = 2048;
    public static final int PREAMBLE = 0xFA;
    public static final int FF = 0xFF;
    public static final int ID_INDEX = 1;
	private static final Logger LOGGER = Logger
			.getLogger(XsensMessage.class);

    /**
     * Holds -1 until a header has been read, then the payload length without the checksum.
     */
    protected int dataLength = -1;

    protected int headerLength = -1;

    protected int[] frame = null;

    protected final boolean send(final OutputStream os, final int[] data) {

        // Clears the running flag first, so a failed build or write returns false.
        setRunning(false);
        if (buildFrame(data)) {
            try {
                for (int i = 0; i < frame.length; i++) {
                    os.write(frame[i]);
                }
                os.flush();
                setRunning(true);
            } catch (IOException e) {
                LOGGER.error("could not send command", e);
            }
        }
        return getRunning();
    }

    private final boolean buildFrame(final int[] data) {

        boolean framed = false;
        frame = null;
        // Payloads up to 254 bytes use one length byte. From 255 bytes on, the length byte becomes
        // 0xFF and the real length follows in two bytes, high byte first. For 300 bytes that gives
        // 0x01 and 0x2C, and a frame of 6 + 300 + 1 = 307 ints.
        if (data.length > 254) {
            if (data.length > MAX_PAYLOAD) {
                LOGGER.error("Data must at most contain " + MAX_PAYLOAD
                        + "bytes, contained " + data.length);
                return framed;
            } else {
                // create extended length message - needs two bytes for length
                frame = new int[FRAME_OVERHEAD + data.length + 1];
                // use the two byte wrappers for the length for extended messages
                frame[LENGTH_INDEX] = FF;
                frame[LENGTH_INDEX + 1] = (data.length & 0xFF00) >> 8;
                frame[LENGTH_INDEX + 2] = data.length & 0xFF;
            }
        } else {
            // create regular message
            frame = new int[HEADER_SIZE + data.length + 1];
            frame[LENGTH_INDEX] = data.length;
        }

        // Preamble BID with Message ID
        frame[0] = PREAMBLE;
        frame[ID_INDEX] = 0xFF; // fixed value of bus data id specifier

        frame[2] = getMessageId();

        if (data.length > 0) {
            // data
            System.arraycopy(data, 0, frame, frame.length - 1 - data.length, data.length);
        }
        // checksum
        frame[frame.length - 1] = computeChecksum(frame);
        framed = true;
        return framed;
    }

    protected final boolean readMessage(final InputStream is) {
        setRunning(false);
        frame = readHeader(is);
        if (frame != null) {
            // Reads dataLength + 1 bytes: the payload plus the checksum byte.
            frame = appendBytes(is, frame, dataLength + 1);
            if (frame == null || !verifyChecksum(frame)) {
                frame = null;
            } else {
                setRunning(true);
            }
        }

        if (!getRunning()) {
			LOGGER.error("could not read message from stream");
        }

        return getRunning();
    }

    private final int[] readHeader(final InputStream is) {
        // The first three bytes a frame of this message must start with.
        final int[] expectedFrame = new int[]{PREAMBLE, FF, getMessageId()};
        headerLength = HEADER_SIZE;
        int[] tmpFrame = super.readFrame(is, expectedFrame, headerLength);
        if (tmpFrame == null) {
            tmpFrame = null;
        } else {
            // Index 3 holds the one-byte length.
            dataLength = tmpFrame[3];

            // A length byte of 0xFF marks an extended header. The two bytes after it hold the real
            // length, and the header grows to 6.
            if (dataLength == FF) {
                headerLength += 2;
                tmpFrame = appendBytes(is, tmpFrame, 2);
                if (tmpFrame != null) {
                    dataLength = ByteUtils.readUnsignedShort(tmpFrame, HEADER_SIZE);
                }
            }
        }

        return tmpFrame;
    }

    // reads count further bytes into a copy of frame; null if fewer arrive
    private static final int[] appendBytes(final InputStream is, final int[] frame,
                                    final int count) {
        // Returns null when fewer than count bytes arrive or an IOException occurs.
        int[] readFrame = null;
        final int[] tmpFrame = new int[frame.length + count];
        System.arraycopy(frame, 0, tmpFrame, 0, frame.length);

        try {
            final int read = readBytes(is, tmpFrame, frame.length, count);
            if (read == count) {
                readFrame = tmpFrame;
            }
        } catch (IOException e) {
			LOGGER.error("could not execute commmand", e);
        }

        return readFrame;
    }

    protected static final boolean verifyChecksum(final int[] data) {
        boolean valid = false;
        int sum = 0;
        // Sums every byte from the bus id through the checksum. A frame is valid when the low 8
        // bits of the sum are zero. For example, 0xFF + 0x10 + 0x00 + 0xF1 = 0x200.
        for (int i = ID_INDEX; i < data.length; i++) {
            sum += data[i];
        }
        if ((sum & 0xFF) == 0) {
            valid = true;
        }

        if ((!valid) && LOGGER.isDebugEnabled()) {
            String sumString = "0x" + Integer.toHexString(sum & 0xFF);
            String message = "invalid checksum " + sumString + ", data (" + (data.length - 1) + " bytes): ";
            message += ByteUtils.formatHex(data, FF, ID_INDEX, ' ');
            LOGGER.debug(message);
        }

        return valid;
    }

    protected static final int computeChecksum(final int[] data) {
        int sum = 0;
        for (int i = ID_INDEX; i < data.length - 1; i++) {
            sum += data[i];
        }
        // Evaluates as (256 - (sum & 0xFF)) & 0xFF, so a sum whose low byte is 0 gives 0, not 256.
        // For example, sum 0x10F gives 241 = 0xF1.
        final int check = 256 - (sum & FF) & FF;

        return check;
    }

    protected abstract int getMessageId();
}
