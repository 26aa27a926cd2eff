/*
 * Lazily created singleton that converts raw temperature counts to degrees Celsius.
 */
package at.ixdavan.bauinf.sensor.memsense.units;

public class TemperatureConverter extends UnitConverter {
	private static final double SCALE = 0.01816500000000000000;
	private static final double OFFSET = 25.0;
		
	private static UnitConverter instance = null;

	private TemperatureConverter() {
		// Raw 0 reads as 25 degC; raw 1000 gives 18.165 + 25 = 43.165 degC.
		super(SCALE, OFFSET);
	}

	public static UnitConverter getInstance() {
		if (instance != null) {
			return instance;
		} else {
			instance = new TemperatureConverter();
		}
		return instance;
	}

	@Override
	public String getUnit() {
		return "[degC]";
	}
}
