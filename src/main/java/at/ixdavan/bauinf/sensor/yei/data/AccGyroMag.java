/*
 * Holds one nine-value reading of accelerometer, gyroscope and magnetometer axes. It can be filled
 * from a binary reader as consecutive floats, or from a flat double array at an offset. The index
 * constants, the read order, getValues and the tab-separated header all use the same order, so
 * column i of the header labels values[i].
 */
package at.ixdavan.bauinf.sensor.yei.data;

import at.ixdavan.bauinf.utils.BufferReader;

public class AccGyroMag extends DataElement {

    /**
     * Each index is the previous one plus one, so ACC_X through MAGNET_Z run from 0 to 8 and
     * ELEMENT_COUNT is 9.
     */
    public static final int ACC_X = 0;
    public static final int ACC_Y = ACC_X + 1;
    public static final int ACC_Z = ACC_Y + 1;
    public static final int GYRO_X = ACC_Z + 1;
    public static final int GYRO_Y = GYRO_X + 1;
    public static final int GYRO_Z = GYRO_Y + 1;
    public static final int MAGNET_X = GYRO_Z + 1;
    public static final int MAGNET_Y = MAGNET_X + 1;
    public static final int MAGNET_Z = MAGNET_Y + 1;
    private static final int ELEMENT_COUNT = MAGNET_Z + 1;
    public double[] values = new double[ELEMENT_COUNT];

    @Override
    public Type getType() {
        return Type.ACC_GYRO_MAG;
    }

    @Override
    public final void readFrom(BufferReader reader) {
        for (int i = 0; i < ELEMENT_COUNT; i++) {
            // Each float from the reader is widened to double and stored in index order.
            values[i] = reader.readFloat();
        }
    }

    @Override
    public final int getSize() {
        return ELEMENT_COUNT;
    }

    @Override
    public final double[] getValues() {
        // Returns the live array, not a copy, so writes by callers change this element.
        return values;
    }

    @Override
    public final String getHeader() {
        return new StringBuilder()
                .append("ACC_X").append("\t")
                .append("ACC_Y").append("\t")
                .append("ACC_Z").append("\t")
                .append("GYRO_X").append("\t")
                .append("GYRO_Y").append("\t")
                .append("GYRO_Z").append("\t")
                .append("MAGNET_X").append("\t")
                .append("MAGNET_Y").append("\t")
                .append("MAGNET_Z")
                .toString();
    }

    @Override
    public final void setValues(double[] values, int offset) {
        // Copies exactly nine values starting at offset; System.arraycopy throws
        // IndexOutOfBoundsException if the source holds fewer than offset + 9 elements.
        System.arraycopy(values, offset, this.values, 0, this.values.length);
    }

}
