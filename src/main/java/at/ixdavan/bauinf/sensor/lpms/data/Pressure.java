/*
 * Holds one pressure value as read from an unsigned short, with no scaling applied.
 */
package at.ixdavan.bauinf.sensor.lpms.data;

import at.ixdavan.bauinf.utils.BufferReader;

public class Pressure extends DataElement
{
	public static final double PRESSURE_SCALE = 100d;
	public static final int PRESSURE_INDEX = 0;
	/**
	 * Stays -1 until read or setValues assigns it.
	 */
	private double value = -1d;

	@Override
	public DataElement.Type getType()
	{
		return DataElement.Type.PRESSURE;
	}

	@Override
	public void read(BufferReader reader)
	{
		value = (double) reader.readUnsignedShort();
	}

	@Override
	public int getValueCount()
	{
		return 1;
	}

	@Override
	public void setValues(double[] values, int startIndex)
	{
		value = values[startIndex];
	}

	@Override
	public double[] getValues()
	{
		// Returns a new one-element array on each call, so changes to it do not affect this
		// element.
		return new double[]{value};
	}

	@Override
	public String getColumnNames()
	{
		return "PRESSURE";
	}
}
