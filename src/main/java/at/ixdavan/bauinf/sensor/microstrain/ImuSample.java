/*
 * Describes an IMU reading whose 11-byte reply yields four 16-bit values: the first three are made
 * signed after decoding, and the fourth, at index 3, is the raw timer value that timeIndex()
 * points to.
 */
package at.ixdavan.bauinf.sensor.microstrain;

import at.ixdavan.bauinf.sensor.SensorCommand;

public class ImuSample extends MicrostrainSample {
    public static final int INDEX_3 = 3;
    public static final int INDEX_2 = 2;
    public static final int INDEX_1 = 1;
    public static final int INDEX_0 = 0;
    public static final int DATA_LENGTH = 11;
    public static final int COMMAND_CODE = 0x25;

    public ImuSample() {
    }

    @Override
    public SensorCommand copy() {
        return newSample();
    }

    public ImuSample newSample() {
        return new ImuSample();
    }

    @Override
    protected void roundValues() {
        // Narrowing to short turns the unsigned reading into a signed one, so 65535 becomes -1 and
        // 32768 becomes -32768; index 3 is left unsigned.
        this.values[INDEX_0] = (short) this.values[INDEX_0];
        this.values[INDEX_1] = (short) this.values[INDEX_1];
        this.values[INDEX_2] = (short) this.values[INDEX_2];
    }

    @Override
    public int commandCode() {
        return COMMAND_CODE;
    }

    @Override
    protected int responseLength() {
        return DATA_LENGTH;
    }

    @Override
    public int timeIndex() {
        return INDEX_3;
    }
}
