/*
 * Lazily created singleton that converts raw accelerometer counts to m/s2 with a fixed negative
 * scale and no offset.
 */
package at.ixdavan.bauinf.sensor.memsense.units;

public class AccelerationConverter extends UnitConverter {
	/**
	 * The negative sign flips the axis direction, so raw 1000 gives -2.2453128.
	 */
	private static final double SCALE = -0.0022453128;

	private static UnitConverter instance = null;

	private AccelerationConverter() {
		super(SCALE, 0.0);
	}

	public static UnitConverter getInstance() {
		if (instance != null) {
			return instance;
		} else {
			instance = new AccelerationConverter();
		}
		return instance;
	}

	@Override
	public String getUnit() {
		return "[m/s2]";
	}
}
