/*
 * Decodes one GPS block from a binary reader into thirteen doubles, scaling raw integers into
 * decimal units as it reads. It can also restore the same thirteen values from a flat array. The
 * index constants fix the slot of every field, and readFrom must consume the fields in exactly
 * this order, since each read advances the reader. toPoint passes the latitude, longitude and
 * altitude slots to UtmCoordinate.
 */
package at.ixdavan.bauinf.sensor.yei.data;

import at.ixdavan.bauinf.utils.BufferReader;
import at.ixdavan.bauinf.utils.UtmCoordinate;

public class GPS extends DataElement {

    /**
     * Consecutive indices from 0 to 12; STATUS is 12, so ELEMENT_COUNT is 13.
     */
    public static final int PRESSURE = 0;
    public static final int PRESSURE_STATUS = PRESSURE + 1;
    public static final int TIME_OF_WEEK = PRESSURE_STATUS + 1;
    public static final int LATITUDE = TIME_OF_WEEK + 1;
    public static final int LONGITUDE = LATITUDE + 1;
    public static final int ALTITUDE = LONGITUDE + 1;
    public static final int V_NORTH = ALTITUDE + 1;
    public static final int V_EAST = V_NORTH + 1;
    public static final int V_DOWN = V_EAST + 1;
    public static final int HORIZONTAL_ACCURACY = V_DOWN + 1;
    public static final int VERTICAL_ACCURACY = HORIZONTAL_ACCURACY + 1;
    public static final int SPEED_ACCURACY = VERTICAL_ACCURACY + 1;
    public static final int STATUS = SPEED_ACCURACY + 1;

    private static final double THOUSAND = 1000.0;
    private static final double HUNDRED = 100.0;
    private static final double DEGREE_SCALE = 1.0e-7;
    private static final int PRECISION = 2;
    private static final int ELEMENT_COUNT = STATUS + 1;
    public final double[] values = new double[ELEMENT_COUNT];

    @Override
    public Type getType() {
        return Type.GPS;
    }

    @Override
    public final void readFrom(BufferReader reader) {
        // The unsigned 16-bit raw value is doubled, e.g. 50000 becomes 100000.0.
        values[PRESSURE] = reader.readUnsignedShort() * 2;
        // Kept as the raw int with no scaling, like STATUS below.
        values[PRESSURE_STATUS] = reader.readRawInt();
        // Dividing the long by THOUSAND, a double, keeps the fraction, e.g. 345600500 becomes
        // 345600.5; integer division would drop it.
        values[TIME_OF_WEEK] = reader.readLong() / THOUSAND;
        // Scaled by 1e-7, e.g. a raw 473000000 becomes 47.3.
        values[LATITUDE] = reader.readInt() * DEGREE_SCALE;
        values[LONGITUDE] = reader.readInt() * DEGREE_SCALE;
        // Divided by 1000, e.g. 512345 becomes 512.345.
        values[ALTITUDE] = reader.readInt() / THOUSAND;
        // Each velocity component is divided by 100, e.g. -250 becomes -2.5.
        values[V_NORTH] = reader.readInt() / HUNDRED;
        values[V_EAST] = reader.readInt() / HUNDRED;
        values[V_DOWN] = reader.readInt() / HUNDRED;
        // The accuracy fields are read as longs; the horizontal and vertical ones are divided by
        // 1000, and speed accuracy is divided by 100.
        values[HORIZONTAL_ACCURACY] = reader.readLong() / THOUSAND;
        values[VERTICAL_ACCURACY] = reader.readLong() / THOUSAND;
        values[SPEED_ACCURACY] = reader.readLong() / HUNDRED;
        values[STATUS] = reader.readRawInt();
    }

    @Override
    public final int getSize() {
        return ELEMENT_COUNT;
    }

    @Override
    public final double[] getValues() {
        // Returns the live array, so writes by callers change this element.
        return values;
    }

    @Override
    public final String getHeader() {
        return new StringBuilder()
                .append("PRESSURE").append("\t")
                .append("PRESSURE_STATUS").append("\t")
                .append("TIME_OF_WEEK").append("\t")
                .append("LATITUDE").append("\t")
                .append("LONGITUDE").append("\t")
                .append("ALTITUDE").append("\t")
                .append("V_NORTH").append("\t")
                .append("V_EAST").append("\t")
                .append("V_DOWN").append("\t")
                .append("HORIZONTAL_ACCURACY").append("\t")
                .append("VERTICAL_ACCURACY").append("\t")
                .append("SPEED_ACCURACY").append("\t")
                .append("STATUS")
                .toString();
    }

    @Override
    public final void setValues(double[] values, int offset) {
        // Copies 13 values from offset; the source needs at least offset + 13 elements.
        System.arraycopy(values, offset, this.values, 0, this.values.length);
    }

    @Override
    public final String toString() {
        return "GPS: pressure: " + values[PRESSURE] + " pressureStatus: " + values[PRESSURE_STATUS] + " timeOfWeek: "
                + values[TIME_OF_WEEK] + " latitude: " + values[LATITUDE] + " longitude: " + values[LONGITUDE]
                + " altitude: " + values[ALTITUDE] + " velocityNorth: " + values[V_NORTH] + " velocityEast: "
                + values[V_EAST] + " velocityDown: " + values[V_DOWN] + " horizontalAccuracy: "
                + values[HORIZONTAL_ACCURACY] + " verticalAccuracy: " + values[VERTICAL_ACCURACY]
                + " speedAccuracy: " + values[SPEED_ACCURACY] + " status: " + values[STATUS];
    }

    public final UtmCoordinate toPoint() {
        // Arguments are passed in slot order: latitude, longitude, altitude.
        return new UtmCoordinate(values[LATITUDE], values[LONGITUDE], values[ALTITUDE]);
    }

}
