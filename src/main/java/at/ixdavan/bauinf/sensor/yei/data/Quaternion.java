/*
 * Holds four quaternion components read as consecutive floats, exposed through a four-column
 * header in the same order as the array.
 */
package at.ixdavan.bauinf.sensor.yei.data;

import at.ixdavan.bauinf.utils.BufferReader;

public class Quaternion extends DataElement {

    private static final int SIZE = 4;
    public final double[] values = new double[SIZE];

    @Override
    public Type getType() {
        return Type.QUATERNION;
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
        // Returns the live array, so changes by callers affect this element.
        return values;
    }

    @Override
    public final String getHeader() {
        return "QUAT_0\tQUAT_1\tQUAT_2\tQUAT_3";
    }

    @Override
    public final void setValues(double[] values, int offset) {
        // Copies four values from offset; the source needs offset + 4 elements.
        System.arraycopy(values, offset, this.values, 0, this.values.length);
    }

}
