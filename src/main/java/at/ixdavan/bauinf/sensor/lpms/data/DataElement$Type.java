package at.ixdavan.bauinf.sensor.lpms.data;

/**
 * This list enumerates all possible Data content elements.
 */
public enum DataElement$Type
{
	/**
	 * Each constant maps to the DataElement subclass its getType returns; keep both sides in step
	 * when adding one.
	 */
	SAMPLE_COUNT(SampleCount.class),
	ACC_GYRO_MAG(AccGyroMag.class),
	QUATERNION(Quaternion.class),
	STATUS(Status.class),
	GPS(GPS.class),
	POSITION(Position.class),
	TEMPERATURE(Temperature.class),
	VELOCITY(Velocity.class),
	PRESSURE(Pressure.class);

	private final Class<? extends DataElement> elementClass;

	DataElement$Type(Class<? extends DataElement> elementClass)
	{
		this.elementClass = elementClass;
	}

	/**
	 * Callers can look up the class for a type, for example to create an element of that kind.
	 */
	public Class<? extends DataElement> getElementClass()
	{
		return elementClass;
	}
}
