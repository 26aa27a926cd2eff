/*
 * Base type for the parts of a measurement. Each subclass reads its fields from a BufferReader,
 * reports how many doubles it yields, returns them, loads them back from a double array at an
 * offset, and names its columns. Type ties each constant to the class that implements it.
 */
package at.ixdavan.bauinf.sensor.xsens.data;

import at.ixdavan.bauinf.utils.BufferReader;

public abstract class DataElement {

	public enum Type {
		SAMPLE_COUNT(SampleCountElement.class),
		ACC_GYRO_MAG(AccGyroMagElement.class),
		QUATERNION(QuaternionElement.class),
		STATUS(StatusElement.class),
		GPS(GpsElement.class),
		POSITION(PositionElement.class),
		TEMPERATURE(TemperatureElement.class),
		VELOCITY(VelocityElement.class),
		PRESSURE(PressureElement.class);

		private final Class<? extends DataElement> elementClass;

		Type(final Class<? extends DataElement> elementClass) {
			this.elementClass = elementClass;
		}

		public Class<? extends DataElement> getElementClass() {
			return elementClass;
		}

	}

	public String getElementName() {
		final String className = this.getClass().getName();
		// Takes the text after the last dot of the class name, so "…data.GpsElement" gives
		// "GpsElement".
		return className.substring(className.lastIndexOf(".")+1);
	}
	
	public abstract Type getType();

	/**
	 * Implementations read in sequence from a shared reader, so each must consume exactly its own
	 * bytes.
	 */
	public abstract void readFrom(final BufferReader bufferReader);

	public abstract void copyFrom(final double[] values, final int offset);

	public abstract int getSize();

	public abstract double[] getValues();

	public abstract String getDescription();


}
