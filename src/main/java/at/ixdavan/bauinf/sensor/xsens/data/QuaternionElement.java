/*
 * Holds four floats read in sequence. getValues returns the live array, and the columns are named
 * QUAT_0 to QUAT_3.
 */
package at.ixdavan.bauinf.sensor.xsens.data;

import at.ixdavan.bauinf.utils.BufferReader;

public class QuaternionElement extends DataElement {

	private static final int SIZE = 4;

	public final double[] values = new double[SIZE];

	@Override
	public Type getType() {
		return Type.QUATERNION;
	}

	@Override
	public final void readFrom(final BufferReader bufferReader) {

		for (int i = 0; i < this.values.length; i++) {
			// read quaternion value
			this.values[i] = bufferReader.readFloat();
		}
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
		builder.append("QUAT_0\t");
		builder.append("QUAT_1\t");
		builder.append("QUAT_2\t");
		builder.append("QUAT_3");
		return builder.toString();
	}

	@Override
	public final void copyFrom(final double[] values, final int offset) {
		// Takes four entries starting at offset and throws if fewer remain.
		System.arraycopy(values, offset, this.values, 0, this.values.length);
	}
}
