/*
 * Lazily created singleton that converts raw magnetometer counts to gauss with a scale and no
 * offset.
 */
package at.ixdavan.bauinf.sensor.memsense.units;

public class MagneticConverter extends UnitConverter {
	/**
	 * Example: raw 10000 gives 0.86975 gauss.
	 */
	private static final double SCALE = 0.00008697500000000000;

	private static UnitConverter instance = null;

	private MagneticConverter() {
		super(SCALE, 0.0);
	}

	public static UnitConverter getInstance() {
		if (instance != null) {
			return instance;
		} else {
			instance = new MagneticConverter();
		}
		return instance;
	}

	@Override
	public String getUnit() {
		return "[gauss]";
	}
}
