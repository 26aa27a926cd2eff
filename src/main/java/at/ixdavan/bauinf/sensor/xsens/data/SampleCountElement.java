/*
 * Holds one unsigned 16-bit count as a double, which stays -1 until the first read or copy.
 * getValues returns a new one-element array each time.
 */
package at.ixdavan.bauinf.sensor.xsens.data;

import at.ixdavan.bauinf.utils.BufferReader;

public class SampleCountElement extends DataElement {

	public double sampleCountTime = -1;

	@Override
	public Type getType() {
		return Type.SAMPLE_COUNT;
	}

	@Override
	public final void readFrom(final BufferReader bufferReader) {
		this.sampleCountTime = bufferReader.readUnsignedShort();
	}

	@Override
	public final int getSize() {
		return 1;
	}

	@Override
	public final double[] getValues() {
		return new double[] { this.sampleCountTime };
	}

	@Override
	public final String getDescription() {
		return "SAMPLE_COUNT_TIME";
	}
	@Override
	public final void copyFrom(final double[] values, final int offset) {
		this.sampleCountTime = values[offset];
	}

}
