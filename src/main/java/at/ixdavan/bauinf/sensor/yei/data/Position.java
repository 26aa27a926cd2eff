/*
 * Holds three position values, read as floats in the order the header names them: latitude,
 * longitude and altitude. It builds a UtmCoordinate either from this element or straight from a
 * sample's flat value array.
 */
package at.ixdavan.bauinf.sensor.yei.data;

import at.ixdavan.bauinf.sensor.yei.protocol.YeiSample;
import at.ixdavan.bauinf.utils.BufferReader;
import at.ixdavan.bauinf.utils.UtmCoordinate;

public class Position extends DataElement {

    private static final int SIZE = 3;
    public final double[] values = new double[SIZE];

    @Override
    public Type getType() {
        return Type.POSITION;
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
        return values;
    }

    @Override
    public final String getHeader() {
        return "LATITUDE\tLONGITUDE\tALTITUDE";
    }

    @Override
    public final void setValues(double[] values, int offset) {
        // Copies three values from offset into the live array; the source needs offset + 3
        // elements.
        System.arraycopy(values, offset, this.values, 0, this.values.length);
    }

    public final UtmCoordinate toPoint() {
        return new UtmCoordinate(values[0], values[1], values[2]);
    }

    public static final UtmCoordinate extractPosition(YeiSample sample) {
        // The layout gives the start of the position triple in the sample's flat values, and the
        // next two slots follow it, e.g. offset 4 reads values[4], values[5] and values[6].
        int offset = sample.getLayout().positionOffset;
        return new UtmCoordinate(sample.values[offset], sample.values[offset + 1], sample.values[offset + 2]);
    }

}
