/*
 * Writes one value to a sensor EEPROM address: execute sends code 0x29, then 0x71 and a zero byte,
 * the address, another zero byte, the value and a closing 0xAA, and expects a 7-byte reply.
 */
package at.ixdavan.bauinf.sensor.microstrain;

import at.ixdavan.bauinf.sensor.ByteUtils;
import at.ixdavan.bauinf.sensor.SensorCommand;

import java.io.InputStream;
import java.io.OutputStream;

public class WriteEepromCmd extends MicroStrainCommand {
    public static final int CMD_CODE = 0x29;
    public static final int PAYLOAD_LENGTH = 0x07;

    public final int address;
    public final int value;

    public WriteEepromCmd(final int address, final int value) {
        this.address = address;
        this.value = value;
    }

    @Override
    public void execute(final OutputStream os, final InputStream is) {
        setRunning(false);
        final int[] resp = receiveResponse(os, is, new int[]{
                CMD_CODE, 0x71, 0x00, address, 0x00, value, 0xAA
        }, PAYLOAD_LENGTH, true);
        if (resp != null) {
            // Success means the 16-bit value in reply bytes 1 and 2 equals the written value;
            // without a reply, running stays false.
            setRunning(value == ByteUtils.readUnsignedShort(resp, 1));
        }
    }

    @Override
    public SensorCommand copy() {
        return new WriteEepromCmd(address, value);
    }

    @Override
    public double getZ() {
        throw new RuntimeException("WriteEEPROMvalueChecked command cannot return time value");
    }
}
