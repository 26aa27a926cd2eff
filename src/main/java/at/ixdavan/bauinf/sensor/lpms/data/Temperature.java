/*
 * Holds one IMU temperature reading, taken as a float and stored as a double.
 */
package at.ixdavan.bauinf.sensor.lpms.data;

import at.ixdavan.bauinf.utils.BufferReader;

/**
 * IMU sensor temperature
 *
 */
public class Temperature extends DataElement
{
	/**
	 * Defaults to 0.0 until read or setValues assigns it.
	 */
	public double temperature;

	@Override
	public DataElement.Type getType()
	{
		return DataElement.Type.TEMPERATURE;
	}

	@Override
	public final void read(BufferReader reader)
	{
		this.temperature = (double) reader.readFloat();
	}

	@Override
	public final int getValueCount()
	{
		return 1;
	}

	@Override
	public final double[] getValues()
	{
		// Returns a new one-element array on each call, so changes to it do not affect this
		// element.
		return new double[]{temperature};
	}

	@Override
	public final String getColumnNames()
	{
		return "TEMPERATURE";
	}

	@Override
	public final void setValues(double[] values, int startIndex)
	{
		temperature = values[startIndex];
	}
}
