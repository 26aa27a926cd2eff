/*
 * Holds an LPMS position as three doubles (latitude, longitude, altitude) read as floats.
 * getPosition turns this element into a UtmCoordinate. positionOf builds the same coordinate
 * straight from a flattened LpmsSample, using the sample's configured position offset.
 */
package at.ixdavan.bauinf.sensor.lpms.data;

import at.ixdavan.bauinf.sensor.lpms.stream.LpmsSample;
import at.ixdavan.bauinf.utils.BufferReader;
import at.ixdavan.bauinf.utils.UtmCoordinate;

public class Position extends DataElement
{
	private final static int COORDINATE_COUNT = 3;
	/**
	 * Position of the LPMS sensor (latitude, longitude, altitude)
	 */
	public final double[] coordinates = new double[COORDINATE_COUNT];

	@Override
	public DataElement.Type getType()
	{
		return DataElement.Type.POSITION;
	}

	@Override
	public final void read(BufferReader reader)
	{
		// read 3 channels (float)
		for(int i = 0; i < coordinates.length; )
		{
			// Floats are read in latitude, longitude, altitude order, the same order
			// getColumnNames lists.
			coordinates[i++] = reader.readFloat();
		}
	}

	@Override
	public final int getValueCount()
	{
		return COORDINATE_COUNT;
	}

	@Override
	public final double[] getValues()
	{
		return coordinates;
	}

	@Override
	public final String getColumnNames()
	{
		return "LATITUDE\tLONGITUDE\tALTITUDE";
	}

	@Override
	public final void setValues(double[] values, int startIndex)
	{
		// Copies exactly three entries starting at startIndex.
		System.arraycopy(values, startIndex, this.coordinates, 0, this.coordinates.length);
	}

	public final UtmCoordinate getPosition()
	{
		return new UtmCoordinate(coordinates[0], coordinates[1], coordinates[2]);
	}

	public static final UtmCoordinate positionOf(LpmsSample sample)
	{
		int index = sample.getConfig().positionOffset;
		// Reads three consecutive entries, so positionOffset must leave at least two more slots
		// after it in sample.values.
		return new UtmCoordinate(sample.values[index], sample.values[index + 1], sample.values[index + 2]);
	}
}
