/*
 * Supplies the fixed reset frame. Its last byte repeats the command byte because a frame without
 * data has the command byte alone as its checksum.
 */
package at.ixdavan.bauinf.sensor.yei.commands;

/**
 * The YEI 3-Space software reset request (command 0xE2), sent before a connection is closed.
 */
public final class ResetCommand {

    private static final byte START_BYTE = (byte) 0xf7;
    private static final byte RESET = (byte) 0xe2;

    private ResetCommand() {
    }

    /** @return the frame: start byte, command byte and checksum */
    public static byte[] getBytes() {
        return new byte[]{START_BYTE, RESET, RESET};
    }
}
