/*
 * Holds a single sample count value read from an unsigned short, so values from read fall in 0 to
 * 65535.
 */
package at.ixdavan.bauinf.sensor.lpms.data;

import at.ixdavan.bauinf.utils.BufferReader;

public class SampleCount extends DataElement
{
	/**
	 * The sample count time value
	 */
	public double sampleCountTime = -1d;

	@Override
	public DataElement.Type getType()
	{
		return DataElement.Type.SAMPLE_COUNT;
	}

	@Override
	public final void read(BufferReader reader)
	{
		this.sampleCountTime = (double) reader.readUnsignedShort();
	}

	@Override
	public final int getValueCount()
	{
		return 1;
	}

	@Override
	public final double[] getValues()
	{
		// Returns a new one-element array, so changes to it do not affect this element.
		return new double[]{sampleCountTime};
	}

	@Override
	public final String getColumnNames()
	{
		return "SAMPLE_COUNT_TIME";
	}

	@Override
	public final void setValues(double[] values, int startIndex)
	{
		sampleCountTime = values[startIndex];
	}
}
