/*
 * Lazily created singleton with scale 1 and offset 0. The raw time value therefore passes through
 * unchanged as a double, labelled in seconds.
 */
package at.ixdavan.bauinf.sensor.memsense.units;

public class TimeConverter extends UnitConverter {
	private static UnitConverter instance = null;

	private TimeConverter() {
		super(1.0, 0.0);
	}

	public static UnitConverter getInstance() {
		UnitConverter result = null;
		if (instance != null) {
			result = instance;
		} else {
			instance = new TimeConverter();
			result = instance;
		}
		return result;
	}

	@Override
	public String getUnit() {
		return "[s]";
	}
}
