/*
 * Holds three floats read in sequence, with column names latitude, longitude and altitude.
 * getPosition wraps the element's own values. extractPosition takes the same three numbers from a
 * message's flat array instead. getValues returns the live array.
 */
package at.ixdavan.bauinf.sensor.xsens.data;

import at.ixdavan.bauinf.sensor.xsens.command.MeasurementMessage;
import at.ixdavan.bauinf.utils.BufferReader;
import at.ixdavan.bauinf.utils.UtmCoordinate;

public class PositionElement extends DataElement {

    private static final int SIZE = 3;

    public final double[] values = new double[SIZE];

    @Override
    public Type getType() {
        return Type.POSITION;
    }

    @Override
    public final void readFrom(final BufferReader bufferReader) {
        // read position
        for (int i = 0; i < values.length; i++) {
            values[i] = bufferReader.readFloat();
        }

    }


    @Override
    public final int getSize() {
        return SIZE;
    }

    @Override
    public final double[] getValues() {
        return this.values;
    }

    @Override
    public final String getDescription() {
        return "LATITUDE\tLONGITUDE\tALTITUDE";
    }

    @Override
    public final void copyFrom(final double[] values, final int offset) {
        // Takes three entries starting at offset and throws if fewer remain.
        System.arraycopy(values, offset, this.values, 0, this.values.length);
    }

    public final UtmCoordinate getPosition() {
        return new UtmCoordinate(values[0], values[1], values[2]);
    }

    public static final UtmCoordinate extractPosition(final MeasurementMessage msg) {
        // Reads three consecutive entries from positionOffset. A negative offset or null values
        // throws.
        int secondOffset = msg.getConfig().positionOffset;
        return new UtmCoordinate(msg.values[secondOffset],
                msg.values[secondOffset + 1],
                msg.values[secondOffset + 2]);
    }

}
