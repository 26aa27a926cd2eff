/*
 * Builds a byte command for quaternion data, sends it, and parses the reply into four doubles. The
 * streaming choice selects a three-byte form led by 0xf7 or a four-byte form led by 0xf8; both are
 * padded with zero bytes and end in a checksum. sendAndParse resets the running state before
 * sending and sets it again only after a response has been parsed.
 */
package at.ixdavan.bauinf.sensor.yei.protocol;

import at.ixdavan.bauinf.sensor.SensorCommand;

import java.io.InputStream;
import java.io.OutputStream;

public class QuaternionCommand extends AbstractCommand {

    private static final byte PAD_BYTE = 0x00;
    private static final int RESPONSE_LENGTH = 16;
    private static final int BYTES_PER_FLOAT = 4;
    private static final int FIRST_INDEX = 0;
    private static final int SECOND_INDEX = 1;
    private static final int THIRD_INDEX = 2;
    private static final int FOURTH_INDEX = 3;

    private final byte onByte = (byte) 0xf7;
    private final byte offByte = (byte) 0xf8;
    private boolean streaming = false;

    /**
     * Used by createCommand; the form comes from the lead byte, and the streaming field stays
     * false.
     */
    private QuaternionCommand(byte streaming) {
        if (streaming == onByte) {
            buildShortCommand();
        } else {
            buildLongCommand();
        }
    }

    public QuaternionCommand(boolean streaming) {
        this.streaming = streaming;
        if (streaming) {
            buildShortCommand();
        } else {
            buildLongCommand();
        }
    }

    @Override
    protected void buildShortCommand() {
        command = new byte[3];
        command[FIRST_INDEX] = onByte;
        command[SECOND_INDEX] = PAD_BYTE;
        // The checksum covers the array while its last byte is still zero.
        command[THIRD_INDEX] = (byte) checksum(command);
    }

    @Override
    protected void buildLongCommand() {
        command = new byte[4];
        command[FIRST_INDEX] = offByte;
        command[SECOND_INDEX] = PAD_BYTE;
        command[SECOND_INDEX + 1] = PAD_BYTE;
        // Index 3 is the last slot, so the checksum again sees a zero there.
        command[FOURTH_INDEX] = (byte) checksum(command);
    }

    @Override
    public SensorCommand createCommand() {
        return streaming ? new QuaternionCommand(onByte) : new QuaternionCommand(offByte);
    }

    @Override
    public void sendAndParse(OutputStream out, InputStream in) {
        setRunning(false);
        values = new double[4];
        byte[] response = sendCommand(out, in, command, RESPONSE_LENGTH);
        // A null response leaves running false and all four values at 0.0.
        if (response != null) {
            // the response is a sequence of big-endian floats
            for (int i = 0; i < response.length; i += 4) {
                int converter = response[i] << 24 | (response[i + 1] & 0xff) << 16 | (response[i + 2] & 0xff) << 8 | (response[i + 3] & 0xff);
                // Each four-byte group becomes one float, e.g. bytes 0 to 3 go to values[0] and
                // bytes 12 to 15 to values[3]. Since values has room for four, this relies on a
                // response of at most 16 bytes.
                values[i / 4] = Float.intBitsToFloat(converter);
            }
            setRunning(true);
        }
    }

    @Override
    public String toString() {
        return values[FIRST_INDEX] + "," + values[SECOND_INDEX] + "," + values[THIRD_INDEX] + "," + values[FOURTH_INDEX];
    }

}
