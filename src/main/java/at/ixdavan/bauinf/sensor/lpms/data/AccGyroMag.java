/*
 * Holds one LPMS reading of 3D acceleration, rate of turn and magnetic field as nine doubles. The
 * IDX constants, read, getColumnNames and setValues all use the same order: acceleration x, y, z,
 * then gyro, then magnetometer.
 */
package at.ixdavan.bauinf.sensor.lpms.data;

import at.ixdavan.bauinf.utils.BufferReader;

public class AccGyroMag extends DataElement
{
	public final static int IDX_ACC_X = 0;
	public final static int IDX_ACC_Y = 1;
	public final static int IDX_ACC_Z = 2;
	public final static int IDX_GYRO_X = 3;
	public final static int IDX_GYRO_Y = 4;
	public final static int IDX_GYRO_Z = 5;
	public final static int IDX_MAGNET_X = 6;
	public final static int IDX_MAGNET_Y = 7;
	public final static int IDX_MAGNET_Z = 8;
	/**
	 * Values of the LPMS sensor
	 *
	 * 3D acceleration (Ax, Ay, Az)
	 * 3D rate of turn (Gx, Gy, Gz)
	 * 3D magnetometer (Mx, My, Mz)
	 */
	private final static int ELEMENT_COUNT = 9;
	/**
	 * Public and returned as-is by getValues, so callers that hold the array see later read or
	 * setValues calls.
	 */
	public double[] values = new double[ELEMENT_COUNT];

	@Override
	public DataElement.Type getType()
	{
		return DataElement.Type.ACC_GYRO_MAG;
	}

	@Override
	public final void read(BufferReader reader)
	{
		// read 3*3 channels (float)
		for(int i = 0; i < ELEMENT_COUNT; )
		{
			// Each float is widened to double. The nine reads must stay in IDX order, because each
			// one consumes the next value from the reader.
			values[i++] = reader.readFloat();
		}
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
		return "ACC_X\t" +
				"ACC_Y\t" +
				"ACC_Z\t" +

				"GYRO_X\t" +
				"GYRO_Y\t" +
				"GYRO_Z\t" +

				"MAGNET_X\t" +
				"MAGNET_Y\t" +
				"MAGNET_Z";
	}

	@Override
	public final void setValues(double[] values, int startIndex)
	{
		// Always copies exactly nine entries, so the source needs at least startIndex + 9 elements
		// or System.arraycopy throws.
		System.arraycopy(values, startIndex, this.values, 0, this.values.length);
	}
}
