/*
 * Holds nine readings decoded from nine consecutive floats: acceleration, rate of turn and
 * magnetic field, each as x, y and z. The index constants give each reading's slot in values, and
 * getDescription lists the column names in the same order. getValues returns the live array, so
 * later reads or copies change what callers hold.
 */
package at.ixdavan.bauinf.sensor.xsens.data;

import at.ixdavan.bauinf.utils.BufferReader;

public class AccGyroMagElement extends DataElement {

	public static final int ACC_X_INDEX = 0;

	public static final int ACC_Y_INDEX = 1;

	public static final int ACC_Z_INDEX = 2;

	public static final int GYRO_X_INDEX = 3;

	public static final int GYRO_Y_INDEX = 4;

	public static final int GYRO_Z_INDEX = 5;

	public static final int MAGNET_X_INDEX = 6;

	public static final int MAGNET_Y_INDEX = 7;

	public static final int MAGNET_Z_INDEX = 8;
	
	private static final int SIZE = 9;

	/**
	 * Read order in readFrom must match these index slots, since the payload is consumed in
	 * sequence.
	 */
	public double[] values = new double[SIZE];

	@Override
	public Type getType() {
		return Type.ACC_GYRO_MAG;
	}

	@Override
	public final void readFrom(final BufferReader bufferReader) {

		// read acceleration x
		this.values[ACC_X_INDEX] = bufferReader.readFloat();

		// read acceleration y
		this.values[ACC_Y_INDEX] = bufferReader.readFloat();

		// read acceleration z
		this.values[ACC_Z_INDEX] = bufferReader.readFloat();

		// read rate of turn x
		this.values[GYRO_X_INDEX] = bufferReader.readFloat();

		// read rate of turn y
		this.values[GYRO_Y_INDEX] = bufferReader.readFloat();

		// read rate of turn z
		this.values[GYRO_Z_INDEX] = bufferReader.readFloat();

		// read magnetic field x
		this.values[MAGNET_X_INDEX] = bufferReader.readFloat();

		// read magnetic field y
		this.values[MAGNET_Y_INDEX] = bufferReader.readFloat();

		// read magnetic field z
		this.values[MAGNET_Z_INDEX] = bufferReader.readFloat();
	}

	@Override
	public final int getSize() {
		return SIZE;
	}

	@Override
	public final double[] getValues() {
		return this.values;
	}

	@Override
	public final String getDescription() {
		final StringBuilder builder = new StringBuilder();
		builder.append("ACC_X\t");
		builder.append("ACC_Y\t");
		builder.append("ACC_Z\t");
		builder.append("GYRO_X\t");
		builder.append("GYRO_Y\t");
		builder.append("GYRO_Z\t");
		builder.append("MAGNET_X\t");
		builder.append("MAGNET_Y\t");
		builder.append("MAGNET_Z");
		return builder.toString();
	}

	@Override
	public final void copyFrom(final double[] values, final int offset) {
		// Takes nine entries starting at offset. System.arraycopy throws if fewer than nine
		// remain.
		System.arraycopy(values, offset, this.values, 0, this.values.length);
	}

}
