/*
 * Holds one float as a double. getValues returns a new one-element array, and copyFrom takes the
 * single entry at offset.
 */
package at.ixdavan.bauinf.sensor.xsens.data;

import at.ixdavan.bauinf.utils.BufferReader;

public class TemperatureElement extends DataElement {

	public double temperature;

	@Override
	public Type getType() {
		return Type.TEMPERATURE;
	}

	@Override
	public final void readFrom(final BufferReader bufferReader) {
		this.temperature = bufferReader.readFloat();
	}

	@Override
	public final int getSize() {
		return 1;
	}

	@Override
	public final double[] getValues() {
		return new double[] { this.temperature };
	}

	@Override
	public final String getDescription() {
		return "TEMPERATURE";
	}

	@Override
	public final void copyFrom(final double[] values, final int offset) {
		this.temperature = values[offset];
	}


}
