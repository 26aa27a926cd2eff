/*
 * Holds three floats read in sequence, with columns V_X, V_Y and V_Z. getValues returns the live
 * array.
 */
package at.ixdavan.bauinf.sensor.xsens.data;

import at.ixdavan.bauinf.utils.BufferReader;

public class VelocityElement extends DataElement {

	private static final int SIZE = 3;

	public final double[] values = new double[SIZE];

	@Override
	public Type getType() {
		return Type.VELOCITY;
	}

	@Override
	public final void readFrom(final BufferReader bufferReader) {

		for (int i = 0; i < values.length; i++) {
			// read velocity value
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
		builder.append("V_X\t");
		builder.append("V_Y\t");
		builder.append("V_Z");
		return builder.toString();
	}

	@Override
	public final void copyFrom(final double[] values, final int offset) {
		// Takes three entries starting at offset and throws if fewer remain.
		System.arraycopy(values, offset, this.values, 0, this.values.length);
	}

}
