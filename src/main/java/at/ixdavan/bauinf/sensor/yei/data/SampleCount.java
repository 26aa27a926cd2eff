/*
 * Holds one sample counter, read as an unsigned 16-bit value and restorable from a flat array. It
 * stays -1.0 until read or set, and its header column is SAMPLE_COUNT_TIME.
 */
package at.ixdavan.bauinf.sensor.yei.data;

import at.ixdavan.bauinf.utils.BufferReader;

public class SampleCount extends DataElement {

    public double sampleCount = -1.0;

    @Override
    public Type getType() {
        return Type.SAMPLE_COUNT;
    }

    @Override
    public final void readFrom(BufferReader reader) {
        sampleCount = reader.readUnsignedShort();
    }

    @Override
    public final int getSize() {
        return 1;
    }

    @Override
    public final double[] getValues() {
        // Returns a fresh array on each call, so writes to it are not kept.
        return new double[]{sampleCount};
    }

    @Override
    public final String getHeader() {
        return "SAMPLE_COUNT_TIME";
    }

    @Override
    public final void setValues(double[] values, int offset) {
        sampleCount = values[offset];
    }

}
