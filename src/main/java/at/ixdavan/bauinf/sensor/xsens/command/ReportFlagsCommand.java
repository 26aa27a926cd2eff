/*
 * Reads a reply with message id 0xD1 and prints to standard output which of nine data kinds its
 * flag word marks. execute sends nothing. It reads one checked frame and takes an unsigned 16-bit
 * value from the first payload byte.
 */
package at.ixdavan.bauinf.sensor.xsens.command;

import at.ixdavan.bauinf.sensor.ByteUtils;
import at.ixdavan.bauinf.sensor.SensorCommand;

import java.io.InputStream;
import java.io.OutputStream;

public class ReportFlagsCommand extends XsensMessage {
    private static final int MESSAGE_ID = 0xD1;

    @Override
    protected int getMessageId() {
        return MESSAGE_ID;
    }

    @Override
    public void execute(final OutputStream os, final InputStream is) {

        if (readMessage(is)) {
            // headerLength skips the 4- or 6-byte header that readHeader found.
            int dataFlags = ByteUtils.readUnsignedShort(frame,
                    headerLength);
            // Each line tests one bit, and bits 6 to 10, 13 and 15 are not printed. For example,
            // 0x0006 prints true only for calibrated and orientation data.
            System.out.println("Temperature: " + ((dataFlags & (1 << 0)) != 0));
            System.out.println("Calibrated data: " + ((dataFlags
                    & (1 << 1)) != 0));
            System.out.println("Orientation data: " + ((dataFlags
                    & (1 << 2)) != 0));
            System.out.println("Auxiliary data: " + ((dataFlags
                    & (1 << 3)) != 0));
            System.out.println("Position data: " + ((dataFlags
                    & (1 << 4)) != 0));
            System.out.println("Velocity data: " + ((dataFlags
                    & (1 << 5)) != 0));
            System.out.println("Status data: " + ((dataFlags
                    & (1 << 11)) != 0));
            System.out.println("GPS PVT data: " + ((dataFlags
                    & (1 << 12)) != 0));
            System.out.println("RAW intertial data: " + ((dataFlags
                    & (1 << 14)) != 0));
        }
    }

    @Override
    public SensorCommand copy() {
        return new ReportFlagsCommand();
    }

    @Override
    public double getZ() {
        return Double.NaN;
    }
}
