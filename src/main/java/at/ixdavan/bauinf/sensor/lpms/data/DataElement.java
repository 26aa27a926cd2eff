package at.ixdavan.bauinf.sensor.lpms.data;

import at.ixdavan.bauinf.utils.BufferReader;

/**
 * A data content element of an LPMS data record.
 */
public abstract class DataElement
{
	/**
	 * Returns the simple name of the DataElement's class.
	 *
	 * @return The simple name of the DataElement's class.
	 */
	public String getSimpleName()
	{
		// getName on a nested class still contains the outer class name after the last dot.
		final String className = getClass().getName();

		// lastIndexOf returns -1 for a class in the default package, so the whole name is kept.
		return className.substring(className.lastIndexOf(".") + 1);
	}

	/**
	 * Returns the type of this DataElement.
	 *
	 * @return The type of this DataElement.
	 */
	public abstract DataElement.Type getType();

	/**
	 * Read this element from a BufferReader.
	 *
	 * @param reader
	 *         The {@link BufferReader} to read this DataElement from.
	 */
	public abstract void read(BufferReader reader);

	/**
	 * Sets the values of the DataElement to the given values starting at startIndex.
	 *
	 * @param values
	 * 		The values to set.
	 * @param startIndex
	 * 		The index of the first value to set.
	 */
	public abstract void setValues(double[] values, int startIndex);

	/**
	 * Returns the count of values this DataElement has.
	 *
	 * @return the count of values this DataElement has.
	 */
	public abstract int getValueCount();

	/**
	 * Returns the values of this DataElement.
	 *
	 * @return the values of this DataElement.
	 */
	public abstract double[] getValues();

	/**
	 * Returns the names of the values of this DataElement tab separated.
	 *
	 * @return the names of the values of this.
	 */
	public abstract String getColumnNames();

    /**
     * This list enumerates all possible Data content elements.
     */
    public enum Type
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

    	Type(Class<? extends DataElement> elementClass)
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
}
