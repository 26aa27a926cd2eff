/*
 * Reads one 16-bit value from the sensor's EEPROM: execute sends code 0x28, a zero byte and the
 * address, expects a 7-byte reply and keeps the value from its bytes 1 and 2 in eepromValue.
 */
package at.ixdavan.bauinf.sensor.microstrain;

import at.ixdavan.bauinf.sensor.ByteUtils;
import at.ixdavan.bauinf.sensor.SensorCommand;

import java.io.InputStream;
import java.io.OutputStream;

public class ReadEepromCmd extends MicroStrainCommand {
    public static final int CMD_CODE = 0x28;
    public static final int PAYLOAD_LENGTH = 0x07;

    public static final int ADDR_BASE = 0x82;

    public static final int ADDR_CONFIG = 0xE6;
    public static final int ADDR_CALIB = 0xE8;
    public static final int ADDR_FILTER = 0xEE;

    public static final int ADDR_MODE = 0xF0;
    public static final int ADDR_RATE = 0xF2;
    public static final int ADDR_OUTPUT = 0xF6;

    public final int address;
    public int eepromValue;

    public ReadEepromCmd(final int address) {
        this.address = address;
    }

    @Override
    public void execute(final OutputStream os, final InputStream is) {
        setRunning(false);
        final int[] resp = receiveResponse(os, is, new int[]{
                CMD_CODE, 0x00, address
        }, PAYLOAD_LENGTH, true);
        // When no reply is decoded, running stays false and eepromValue keeps its old value.
        if (resp != null) {
            eepromValue = ByteUtils.readUnsignedShort(resp, 1);
            setRunning(true);
        }
    }

    @Override
    public SensorCommand copy() {
        // The copy carries only the address; its eepromValue starts at 0.
        return new ReadEepromCmd(address);
    }

    @Override
    public double getZ() {
        // This command has no time value, so every getZ() call throws.
        throw new RuntimeException("ReadEEPROMvalueChecked command cannot return time value");
    }
}
