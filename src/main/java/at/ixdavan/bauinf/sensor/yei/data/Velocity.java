/*
 * Holds three velocity components read as consecutive floats and labelled V_X, V_Y and V_Z in the
 * same order as the array.
 */
package at.ixdavan.bauinf.sensor.yei.data;

import at.ixdavan.bauinf.utils.BufferReader;

public class Velocity extends DataElement {

    private static final int SIZE = 3;
    public final double[] values = new double[SIZE];

    @Override
    public Type getType() {
        return Type.VELOCITY;
    }

    @Override
    public final void readFrom(BufferReader reader) {
        for (int i = 0; i < values.length; i++) {
            values[i] = reader.readFloat();
        }
    }

    @Override
    public final int getSize() {
        return SIZE;
    }

    @Override
    public final double[] getValues() {
        // Returns the live array, so caller writes change this element.
        return values;
    }

    @Override
    public final String getHeader() {
        return "V_X\tV_Y\tV_Z";
    }

    @Override
    public final void setValues(double[] values, int offset) {
        // Copies three values from offset; the source needs offset + 3 elements.
        System.arraycopy(values, offset, this.values, 0, this.values.length);
    }

}
