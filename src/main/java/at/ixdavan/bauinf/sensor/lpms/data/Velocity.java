/*
 * Holds a 3D velocity read as three floats in x, y, z order. getValues exposes the live array, and
 * setValues overwrites all three entries from a flattened array.
 */
package at.ixdavan.bauinf.sensor.lpms.data;

import at.ixdavan.bauinf.utils.BufferReader;

public class Velocity extends DataElement
{
	private final static int COMPONENT_COUNT = 3;
	/**
	 * 3D velocity (V x,y,z)
	 */
	public final double[] velocities = new double[COMPONENT_COUNT];

	@Override
	public DataElement.Type getType()
	{
		return DataElement.Type.VELOCITY;
	}

	@Override
	public final void read(BufferReader reader)
	{
		// read 3 channels (float)
		for(int i = 0; i < velocities.length; )
		{
			// Each float is widened to double, and the loop bound comes from the array length (3).
			velocities[i++] = reader.readFloat();
		}
	}

	@Override
	public final int getValueCount()
	{
		return COMPONENT_COUNT;
	}

	@Override
	public final double[] getValues()
	{
		return velocities;
	}

	@Override
	public final String getColumnNames()
	{
		return "V_X\tV_Y\tV_Z";
	}

	@Override
	public final void setValues(double[] values, int startIndex)
	{
		// Copies exactly three entries starting at startIndex, so the source needs startIndex + 3
		// elements.
		System.arraycopy(values, startIndex, this.velocities, 0, this.velocities.length);
	}
}
