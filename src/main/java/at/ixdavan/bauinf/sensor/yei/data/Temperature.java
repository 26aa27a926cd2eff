/*
 * Holds one temperature value, read as a float and widened to double, with a single-column header;
 * it is 0.0 until read or set.
 */
package at.ixdavan.bauinf.sensor.yei.data;

import at.ixdavan.bauinf.utils.BufferReader;

public class Temperature extends DataElement {

    public double temperature;

    @Override
    public Type getType() {
        return Type.TEMPERATURE;
    }

    @Override
    public final void readFrom(BufferReader reader) {
        temperature = reader.readFloat();
    }

    @Override
    public final int getSize() {
        return 1;
    }

    @Override
    public final double[] getValues() {
        // Returns a new array on each call; writes to it are not kept.
        return new double[]{temperature};
    }

    @Override
    public final String getHeader() {
        return "TEMPERATURE";
    }

    @Override
    public final void setValues(double[] values, int offset) {
        temperature = values[offset];
    }

}
