/*
 * Holds a single pressure value, read from the reader as an unsigned 16-bit number and kept at
 * -1.0 until it is read or set.
 */
package at.ixdavan.bauinf.sensor.yei.data;

import at.ixdavan.bauinf.utils.BufferReader;

public class Pressure extends DataElement {

    public static final int PRESSURE_INDEX = 0;

    private double pressure = -1.0;

    @Override
    public Type getType() {
        return Type.PRESSURE;
    }

    @Override
    public void readFrom(BufferReader reader) {
        pressure = reader.readUnsignedShort();
    }

    @Override
    public int getSize() {
        return 1;
    }

    @Override
    public void setValues(double[] values, int offset) {
        pressure = values[offset];
    }

    @Override
    public double[] getValues() {
        // Builds a new one-element array on each call, so writes to it do not reach this element.
        return new double[]{pressure};
    }

    @Override
    public String getHeader() {
        return "PRESSURE";
    }

}
