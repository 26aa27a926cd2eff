/*
 * Keeps three boolean flags taken from the low three bits of a status byte, and converts between
 * those flags and a single bitmask value in the flat array form.
 */
package at.ixdavan.bauinf.sensor.yei.data;

import at.ixdavan.bauinf.sensor.yei.protocol.YeiSample;
import at.ixdavan.bauinf.utils.BufferReader;

public class Status extends DataElement {

    public static final int FLAG0_MASK = 0x01;
    public static final int FLAG1_MASK = 0x02;
    public static final int FLAG2_MASK = 0x04;

    public boolean flag0;
    public boolean flag1;
    public boolean flag2;

    @Override
    public Type getType() {
        return Type.STATUS;
    }

    @Override
    public final void readFrom(BufferReader reader) {
        // Only the low byte of the raw int is passed on, and setFlags then tests bits 0 to 2 only.
        setFlags(reader.readRawInt() & 0xff);
    }

    @Override
    public final int getSize() {
        return 1;
    }

    @Override
    public final double[] getValues() {
        // Rebuilds the bitmask from the flags, e.g. flag0 and flag2 set give 1 + 4 = 5.
        int value = flag0 ? FLAG0_MASK : 0;
        value += flag1 ? FLAG1_MASK : 0;
        value += flag2 ? FLAG2_MASK : 0;
        return new double[]{value};
    }

    @Override
    public final String getHeader() {
        return "STATUS";
    }

    @Override
    public final void setValues(double[] values, int offset) {
        // Rounds before testing bits, e.g. 4.6 becomes 5, which sets flag0 and flag2.
        setFlags((int) Math.round(values[offset]));
    }

    public static final boolean isFlagSet(YeiSample sample) {
        // Reads the status slot straight from the sample's flat values and tests only bit 2,
        // FLAG2_MASK; flag0 and flag1 do not affect the result.
        int status = (int) Math.round(sample.values[sample.getLayout().statusOffset]);
        return (status & Status.FLAG2_MASK) != 0;
    }

    private final void setFlags(int flags) {
        flag0 = (flags & FLAG0_MASK) != 0;
        flag1 = (flags & FLAG1_MASK) != 0;
        flag2 = (flags & FLAG2_MASK) != 0;
    }

}
