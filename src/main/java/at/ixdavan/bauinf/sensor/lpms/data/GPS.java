/*
 * Decodes an LPMS GPS element from a BufferReader into 13 scaled doubles stored in one fixed field
 * order. The IDX constants, toString and getColumnNames follow that same order. getPosition wraps
 * the stored latitude, longitude and altitude in a UtmCoordinate.
 */
package at.ixdavan.bauinf.sensor.lpms.data;

import at.ixdavan.bauinf.utils.BufferReader;
import at.ixdavan.bauinf.utils.UtmCoordinate;

public class GPS extends DataElement
{
	/**
	 * Slots in values. read fills them in this order and toString and getColumnNames list them in
	 * the same order, so a change here must be made in all three.
	 */
	public final static int IDX_PRESSURE = 0;
	public final static int IDX_PRESSURE_STATUS = 1;
	public final static int IDX_TIME_OF_WEEK = 2;
	public final static int IDX_LATITUDE = 3;
	public final static int IDX_LONGITUDE = 4;
	public final static int IDX_ALTITUDE = 5;
	public final static int IDX_V_NORTH = 6;
	public final static int IDX_V_EAST = 7;
	public final static int IDX_V_DOWN = 8;
	public final static int IDX_HORIZONTAL_ACCURACY = 9;
	public final static int IDX_VERTICAL_ACCURACY = 10;
	public final static int IDX_SPEED_ACCURACY = 11;
	public final static int IDX_STATUS = 12;

	private static final double THOUSAND = 1000d;
	private static final double HUNDRED = 100d;
	/**
	 * Equals 1e-7. It turns integer degree fields into degrees, so a raw 473000000 becomes 47.3.
	 */
	private static final double DEGREE_SCALE = 1d / Math.pow(10, 7);
	private static final int SCALE_EXPONENT = 14 - 12;
	/**
	 * Values of the LPMS GPS element
	 *
	 * pressure
	 * pressureStatus
	 * timeOfWeek
	 * latitude
	 * longitude
	 * altitude
	 * velocityNorth
	 * velocityEast
	 * velocityDown
	 * horizontalAccuracy
	 * verticalAccuracy
	 * speedAccuracy
	 * status
	 */
	private final static int ELEMENT_COUNT = 13;
	/**
	 * Filled in place by read and setValues and exposed directly by getValues.
	 */
	public final double[] values = new double[ELEMENT_COUNT];

	@Override
	public DataElement.Type getType()
	{
		return DataElement.Type.GPS;
	}

	@Override
	public final void read(BufferReader reader)
	{
		// Reads must happen in exactly this order, because each one consumes the next field from
		// the reader. Reordering them shifts every later value into the wrong slot.
		values[IDX_PRESSURE] = (double) reader.readUnsignedShort() * SCALE_EXPONENT;
		values[IDX_PRESSURE_STATUS] = (double) reader.readRawInt();

		// Divided by 1000, so a raw 3600000 becomes 3600.0.
		values[IDX_TIME_OF_WEEK] = (double) reader.readLong() / (THOUSAND);
		values[IDX_LATITUDE] = (double) reader.readInt() * DEGREE_SCALE;
		values[IDX_LONGITUDE] = (double) reader.readInt() * DEGREE_SCALE;
		// A raw 250000 becomes 250.0 after dividing by 1000.
		values[IDX_ALTITUDE] = (double) reader.readInt() / THOUSAND;
		// Velocities are divided by 100, so a raw 150 becomes 1.5.
		values[IDX_V_NORTH] = (double) reader.readInt() / HUNDRED;
		values[IDX_V_EAST] = (double) reader.readInt() / HUNDRED;
		values[IDX_V_DOWN] = (double) reader.readInt() / HUNDRED;
		values[IDX_HORIZONTAL_ACCURACY] = (double) reader.readLong() / (THOUSAND);
		values[IDX_VERTICAL_ACCURACY] = (double) reader.readLong() / (THOUSAND);
		values[IDX_SPEED_ACCURACY] = (double) reader.readLong() / HUNDRED;
		values[IDX_STATUS] = (double) reader.readRawInt();
	}

	@Override
	public final int getValueCount()
	{
		return ELEMENT_COUNT;
	}

	@Override
	public final double[] getValues()
	{
		return values;
	}

	@Override
	public final String getColumnNames()
	{
		return "PRESSURE\t" +
				"PRESSURE_STATUS\t" +

				"TIME_OF_WEEK\t" +
				"LATITUDE\t" +
				"LONGITUDE\t" +
				"ALTITUDE\t" +
				"V_NORTH\t" +
				"V_EAST\t" +
				"V_DOWN\t" +
				"HORIZONTAL_ACCURACY\t" +
				"VERTICAL_ACCURACY\t" +
				"SPEED_ACCURACY\t" +
				"STATUS";
	}

	@Override
	public final void setValues(double[] values, int startIndex)
	{
		// Always copies all 13 slots, so the source needs at least startIndex + 13 elements.
		System.arraycopy(values, startIndex, this.values, 0, this.values.length);
	}

	@Override
	public final String toString()
	{
		return "GPS: pressure: " + values[IDX_PRESSURE] + " pressureStatus: " + values[IDX_PRESSURE_STATUS] + " timeOfWeek: " + values[IDX_TIME_OF_WEEK] + " latitude: " + values[IDX_LATITUDE] + " longitude: " + values[IDX_LONGITUDE] + " altitude: " + values[IDX_ALTITUDE] + " velocityNorth: " + values[IDX_V_NORTH] + " velocityEast: " + values[IDX_V_EAST] + " velocityDown: " + values[IDX_V_DOWN] + " horizontalAccuracy: " + values[IDX_HORIZONTAL_ACCURACY] + " verticalAccuracy: " + values[IDX_VERTICAL_ACCURACY] + " speedAccuracy: " + values[IDX_SPEED_ACCURACY] + " status: " + values[IDX_STATUS];
	}

	public final UtmCoordinate getPosition()
	{
		// Uses the already scaled latitude, longitude and altitude. It gives zeros until read or
		// setValues has filled them.
		return new UtmCoordinate(values[IDX_LATITUDE], values[IDX_LONGITUDE], values[IDX_ALTITUDE]);
	}
}
