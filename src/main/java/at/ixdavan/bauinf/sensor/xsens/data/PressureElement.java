/*
 * Holds one unsigned 16-bit value as a double. It stays -1 until read or copied. getValues returns
 * a new one-element array each time, so changing it does not touch the element.
 */
package at.ixdavan.bauinf.sensor.xsens.data;

import at.ixdavan.bauinf.utils.BufferReader;

public class PressureElement extends DataElement {

    public static final int INDEX = 0;
    private double pressure = -1;


    @Override
    public Type getType() {
        return Type.PRESSURE;
    }

    @Override
    public void readFrom(BufferReader bufferReader) {
        pressure = bufferReader.readUnsignedShort();
    }

    @Override
    public int getSize() {
        return 1;
    }

    @Override
    public void copyFrom(double[] values, int offset) {
        pressure = values[offset];
    }

    @Override
    public double[] getValues() {
        return new double[]{pressure};
    }

    @Override
    public String getDescription() {
        return "PRESSURE";
    }
}
