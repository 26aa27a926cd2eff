/*
 * Builds a byte command for Euler angle data, sends it, and parses the reply into three doubles.
 * The streaming choice decides the form: a three-byte command led by 0xf7 or a four-byte one led
 * by 0xf8, each ending in a checksum byte. sendAndParse clears the running state first and sets it
 * again only when a response arrives, so the values stay zero after a failed exchange.
 */
package at.ixdavan.bauinf.sensor.yei.protocol;

import at.ixdavan.bauinf.sensor.SensorCommand;

import java.io.InputStream;
import java.io.OutputStream;

public class EulerAnglesCommand extends AbstractCommand {

    private static final byte SYNC_BYTE = 0x20;
    private static final int RESPONSE_LENGTH = 36;
    private static final int COMMAND_LENGTH = 3;
    private static final int FIRST_INDEX = 0;
    private static final int SECOND_INDEX = 1;
    private static final int THIRD_INDEX = 2;

    private final byte onByte = (byte) 0xf7;
    private final byte offByte = (byte) 0xf8;
    private boolean streaming = false;

    /**
     * Chooses the form from the lead byte alone; the streaming field keeps its default of false
     * here.
     */
    private EulerAnglesCommand(byte streaming) {
        if (streaming == onByte) {
            buildShortCommand();
        } else {
            buildLongCommand();
        }
    }

    public EulerAnglesCommand(boolean streaming) {
        this.streaming = streaming;
        if (streaming) {
            buildShortCommand();
        } else {
            buildLongCommand();
        }
    }

    @Override
    protected void buildShortCommand() {
        command = new byte[COMMAND_LENGTH];
        command[FIRST_INDEX] = onByte;
        command[SECOND_INDEX] = SYNC_BYTE;
        // The checksum is taken while the last slot of the array still holds zero.
        command[THIRD_INDEX] = (byte) checksum(command);
    }

    @Override
    protected void buildLongCommand() {
        command = new byte[COMMAND_LENGTH + 1];
        command[FIRST_INDEX] = offByte;
        command[SECOND_INDEX] = 0x00;
        command[THIRD_INDEX] = SYNC_BYTE;
        // The checksum is taken over all four bytes while the last one is still zero.
        command[THIRD_INDEX + 1] = (byte) checksum(command);
    }

    @Override
    public SensorCommand createCommand() {
        // Returns a new instance of the same form rather than this one.
        return streaming ? new EulerAnglesCommand(onByte) : new EulerAnglesCommand(offByte);
    }

    @Override
    public void sendAndParse(OutputStream out, InputStream in) {
        setRunning(false);
        values = new double[3];
        byte[] response = sendCommand(out, in, command, RESPONSE_LENGTH);
        // A null response skips parsing and leaves running false and all three values at 0.0.
        if (response != null) {
            // the first three big-endian floats of the response
            int converter = response[0] << 24 | (response[1] & 0xff) << 16 | (response[2] & 0xff) << 8 | (response[3] & 0xff);
            // Float.intBitsToFloat reinterprets the assembled bits, e.g. bytes 3F 80 00 00 give
            // 1.0. The top byte needs no mask because shifting it by 24 pushes its sign extension
            // out. Only the first 12 of the 36 response bytes are read.
            values[0] = Float.intBitsToFloat(converter);
            converter = response[4] << 24 | (response[5] & 0xff) << 16 | (response[6] & 0xff) << 8 | (response[7] & 0xff);
            values[1] = Float.intBitsToFloat(converter);
            converter = response[8] << 24 | (response[9] & 0xff) << 16 | (response[10] & 0xff) << 8 | (response[11] & 0xff);
            values[2] = Float.intBitsToFloat(converter);
            setRunning(true);
        }
    }

    @Override
    public String toString() {
        // Prints the three parsed values, comma-separated, in index order.
        return values[FIRST_INDEX] + "," + values[SECOND_INDEX] + "," + values[THIRD_INDEX];
    }

}
