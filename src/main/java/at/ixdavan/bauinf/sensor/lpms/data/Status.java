/*
 * Decodes an LPMS status word into three boolean flags and turns them back into one numeric value
 * for tabular output. hasFlagBit4 tests the same bit directly on a flattened LpmsSample.
 */
package at.ixdavan.bauinf.sensor.lpms.data;

import at.ixdavan.bauinf.sensor.lpms.stream.LpmsSample;
import at.ixdavan.bauinf.utils.BufferReader;

public class Status extends DataElement
{
	/**
	 * The constants hold the values 1, 2 and 4, which stand for bits 0, 1 and 2.
	 */
	public final static int FLAG_BIT_1 = 1 << 0;
	public final static int FLAG_BIT_2 = 1 << 1;
	public final static int FLAG_BIT_4 = 1 << 2;
	public boolean flag0, flag1, flag2;

	@Override
	public DataElement.Type getType()
	{
		return DataElement.Type.STATUS;
	}

	@Override
	public final void read(BufferReader reader)
	{
		// Only the low byte is kept, and of that only bits 0 to 2 survive in setFlags. For
		// example, raw 13 sets flag0 and flag2.
		final int rawInt = reader.readRawInt() & 0xff;
		setFlags(rawInt);
	}

	@Override
	public final int getValueCount()
	{
		return 1;
	}

	@Override
	public final double[] getValues()
	{
		// Rebuilds the value from the flags, so the result is between 0 and 7. For example, flags
		// from raw 13 give 1 + 4 = 5.
		int result = 0;

		if(flag0)
		{
			result += Status.FLAG_BIT_1;
		}

		if(flag1)
		{
			result += Status.FLAG_BIT_2;
		}

		if(flag2)
		{
			result += Status.FLAG_BIT_4;
		}

		return new double[]{(double) result};
	}

	@Override
	public final String getColumnNames()
	{
		return "STATUS";
	}

	@Override
	public final void setValues(double[] values, int startIndex)
	{
		// Rounds before testing bits, so 4.6 becomes 5 and sets flag0 and flag2.
		setFlags((int) Math.round(values[startIndex]));
	}

	public static final boolean hasFlagBit4(LpmsSample sample)
	{
		// The entry at statusOffset is rounded and tested against the value 4.
		return ((int) Math.round(sample.values[sample.getConfig().statusOffset]) & Status.FLAG_BIT_4) != 0;
	}

	private final void setFlags(int aValue)
	{
		flag0 = (aValue & Status.FLAG_BIT_1) != 0;
		flag1 = (aValue & Status.FLAG_BIT_2) != 0;
		flag2 = (aValue & Status.FLAG_BIT_4) != 0;
	}
}
