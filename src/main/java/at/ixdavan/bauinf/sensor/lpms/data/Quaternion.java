/*
 * Holds a 4D orientation quaternion (q0 to q3) read as four floats. The values are exposed in the
 * QUAT_0 to QUAT_3 column order.
 */
package at.ixdavan.bauinf.sensor.lpms.data;

import at.ixdavan.bauinf.utils.BufferReader;

public class Quaternion extends DataElement
{
	private final static int COMPONENT_COUNT = 4;
	/**
	 * 4D orientation (quaternion) (q0, q1, q2, q3)
	 */
	public final double[] components = new double[COMPONENT_COUNT];

	@Override
	public DataElement.Type getType()
	{
		return DataElement.Type.QUATERNION;
	}

	@Override
	public final void read(BufferReader reader)
	{
		// read 4 channels (float)
		for(int i = 0; i < components.length; )
		{
			// Each component is widened to double, and the components are read in q0 to q3 order.
			components[i++] = reader.readFloat();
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
		// Returns the live array, so later read or setValues calls change what callers hold.
		return components;
	}

	@Override
	public final String getColumnNames()
	{
		return "QUAT_0\tQUAT_1\tQUAT_2\tQUAT_3";
	}

	@Override
	public final void setValues(double[] values, int startIndex)
	{
		// Copies exactly four entries starting at startIndex.
		System.arraycopy(values, startIndex, this.components, 0, this.components.length);
	}
}
