/*
 * Decodes a GPS block into thirteen doubles in index-constant order, scaling raw integers by fixed
 * factors. readFrom, getDescription and toString all follow that same order. getPosition wraps
 * latitude, longitude and altitude in a UtmCoordinate. getValues returns the live array.
 */
package at.ixdavan.bauinf.sensor.xsens.data;

import at.ixdavan.bauinf.utils.BufferReader;
import at.ixdavan.bauinf.utils.UtmCoordinate;

public class GpsElement extends DataElement {

	public static final int PRESSURE_INDEX = 0;

	public static final int PRESSURE_STATUS_INDEX = 1;

	public static final int TIME_OF_WEEK_INDEX = 2;

	public static final int LATITUDE_INDEX = 3;

	public static final int LONGITUDE_INDEX = 4;

	public static final int ALTITUDE_INDEX = 5;

	public static final int V_NORTH_INDEX = 6;

	public static final int V_EAST_INDEX = 7;

	public static final int V_DOWN_INDEX = 8;

	public static final int HORIZONTAL_ACCURACY_INDEX = 9;

	public static final int VERTICAL_ACCURACY_INDEX = 10;

	public static final int SPEED_ACCURACY_INDEX = 11;

	public static final int STATUS_INDEX = 12;

	private static final double MILLI_SCALE = 1000d;

	private static final double CENTI_SCALE = 100d;

	private static final double DEGREE_SCALE = 1e-7;

	private static final int RESERVED_COUNT = 2;

	private static final int ELEMENT_COUNT = 13;
	
	public final double[] values = new double[ELEMENT_COUNT];

	@Override
	public Type getType() {
		return Type.GPS;
	}

	@Override
	public final void readFrom(final BufferReader bufferReader) {
		// The raw unsigned 16-bit value is doubled, so raw 50000 becomes 100000.
		this.values[PRESSURE_INDEX] = bufferReader.readUnsignedShort() * 2;
		// Stored without scaling.
		this.values[PRESSURE_STATUS_INDEX] = bufferReader.readRawInt();
		// Divided by 1000, so raw 123456789 becomes 123456.789.
		this.values[TIME_OF_WEEK_INDEX] = bufferReader.readLong() / MILLI_SCALE;
		// Multiplied by 1e-7, so raw 482000000 becomes 48.2.
		this.values[LATITUDE_INDEX] = bufferReader.readInt() * DEGREE_SCALE;
		this.values[LONGITUDE_INDEX] = bufferReader.readInt() * DEGREE_SCALE;
		// Divided by 1000, so raw 350000 becomes 350.0.
		this.values[ALTITUDE_INDEX] = bufferReader.readInt() / MILLI_SCALE;
		// The three velocity parts are divided by 100, so raw -250 becomes -2.5.
		this.values[V_NORTH_INDEX] = bufferReader.readInt() / CENTI_SCALE;
		this.values[V_EAST_INDEX] = bufferReader.readInt() / CENTI_SCALE;
		this.values[V_DOWN_INDEX] = bufferReader.readInt() / CENTI_SCALE;
		// Both accuracies are divided by 1000, while speed accuracy is divided by 100.
		this.values[HORIZONTAL_ACCURACY_INDEX] = bufferReader.readLong() / MILLI_SCALE;
		this.values[VERTICAL_ACCURACY_INDEX] = bufferReader.readLong() / MILLI_SCALE;
		this.values[SPEED_ACCURACY_INDEX] = bufferReader.readLong() / CENTI_SCALE;
		// Stored without scaling.
		this.values[STATUS_INDEX] = bufferReader.readRawInt();
	}

	@Override
	public final int getSize() {
		return ELEMENT_COUNT;
	}

	@Override
	public final double[] getValues() {
		return this.values;
	}

	@Override
	public final String getDescription() {
		final StringBuilder builder = new StringBuilder();
		builder.append("PRESSURE\t");
		builder.append("PRESSURE_STATUS\t");
		builder.append("TIME_OF_WEEK\t");
		builder.append("LATITUDE\t");
		builder.append("LONGITUDE\t");
		builder.append("ALTITUDE\t");
		builder.append("V_NORTH\t");
		builder.append("V_EAST\t");
		builder.append("V_DOWN\t");
		builder.append("HORIZONTAL_ACCURACY\t");
		builder.append("VERTICAL_ACCURACY\t");
		builder.append("SPEED_ACCURACY\t");
		builder.append("STATUS");
		return builder.toString();
	}

	@Override
	public final void copyFrom(final double[] values, final int offset) {
		// Takes thirteen entries starting at offset and throws if fewer remain.
		System.arraycopy(values, offset, this.values, 0, this.values.length);
	}

	@Override
	public final String toString() {
		return "GPS: " + "pressure: " + values[PRESSURE_INDEX] + " pressureStatus: " + values[PRESSURE_STATUS_INDEX]
			   + " timeOfWeek: " + values[TIME_OF_WEEK_INDEX] + " latitude: " + values[LATITUDE_INDEX] + " longitude: "
			   + values[LONGITUDE_INDEX] + " altitude: " + values[ALTITUDE_INDEX] + " velocityNorth: "
			   + values[V_NORTH_INDEX] + " velocityEast: " + values[V_EAST_INDEX] + " velocityDown: "
			   + values[V_DOWN_INDEX] + " horizontalAccuracy: " + values[HORIZONTAL_ACCURACY_INDEX]
			   + " verticalAccuracy: " + values[VERTICAL_ACCURACY_INDEX] + " speedAccuracy: "
			   + values[SPEED_ACCURACY_INDEX] + " status: " + values[STATUS_INDEX];

	}

	public final UtmCoordinate getPosition() {
		// Passes latitude, longitude and altitude in that order.
		return new UtmCoordinate(this.values[LATITUDE_INDEX], this.values[LONGITUDE_INDEX], this.values[ALTITUDE_INDEX]);
	}


}
