/*
 * Reads one framed packet from the stream and keeps its payload in data for subclasses to decode.
 * execute checks the packet id, then the length, then the checksum. Only a frame that passes all
 * three is copied and sets running to true.
 */
package at.ixdavan.bauinf.sensor.drm;

import at.ixdavan.bauinf.sensor.SensorCommand;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * extends {@link SensorCommand} and provides read data and error handling for
 * packet commands
 */
public abstract class PacketSensor extends SensorCommand {

    public static final int PACKET_SIZE = 80;
    public static final int HEADER_SIZE = 5;
    public static final int VERSION = 1;

    private static final Logger logger = Logger.getLogger(PacketSensor.class);

    public static final int TERMINATOR[] = {13, 10, 126};
    protected int data[] = null;

    protected abstract int getPacketId();

    protected abstract int getDataLength();

    @Override
    public void execute(OutputStream out, InputStream in) {
        // Cleared first so that a null or rejected frame leaves the command not running.
        setRunning(false);

        // For DrmPacket this is 80 + 5 + 1 = 86.
        int size = getDataLength() + HEADER_SIZE + 1; // header + data + checksum

        int rawData[] = readFrame(in, TERMINATOR, size);

        if (rawData != null) {
            boolean ok = true;

            // Index 3, just past the three terminator values, holds the packet id; index 4 holds
            // the payload length.
            if (rawData[TERMINATOR.length] != getPacketId()) {
                logger.error("received packet id " + rawData[TERMINATOR.length] + " instead of expected " + getPacketId());
                ok = false;
            }

            if (ok && rawData[TERMINATOR.length + 1] != getDataLength()) {
                logger.error("data length " + rawData[TERMINATOR.length + 1] + " instead of expected " + getDataLength());
                ok = false;
            }

            // a checksum failure is logged and the frame is rejected
            if (ok && !verifyChecksum(rawData)) {
                logger.error("checksum failed");
                ok = false;
            }

            if (ok) {
                // cut off header information
                data = new int[getDataLength()];
                // The raw frame starts with the terminator, packet id and length, so the data begins
                // at HEADER_SIZE = 5.
                System.arraycopy(rawData, HEADER_SIZE, data, 0, data.length);
            }
            setRunning(ok);
        }
    }

    public static int decodeLittleEndian(int data[], int offset) {
        long value = 0;
        for (int i = offset + 3; i >= offset; --i) {
            // Each element must be in 0-255. The highest index is shifted in first, so {0x01,
            // 0x02, 0x03, 0x04} gives 0x04030201, and the int cast makes a top byte of 0x80 or
            // more negative.
            value = (value << 8) | data[i];
        }
        return (int) value;
    }

    private static boolean verifyChecksum(int data[]) {
        boolean ok = false;
        int sum = 0;
        for (int i = 0; i < data.length - 1; ++i) {
            sum += data[i];
        }
        // The last element must equal the sum of all the others, terminator included, mod 256; for
        // example {1, 2, 3, 6} passes.
        if ((sum % 256) == data[data.length - 1])
            ok = true;
        return ok;
    }
}
