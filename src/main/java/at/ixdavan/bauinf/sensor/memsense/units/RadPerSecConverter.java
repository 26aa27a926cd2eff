/*
 * Lazily created singleton that converts raw gyro counts to rad/s with no offset.
 */
package at.ixdavan.bauinf.sensor.memsense.units;

public class RadPerSecConverter extends UnitConverter {
	private static final double SCALE = 0.027465;
	
	private static UnitConverter instance = null;

	private RadPerSecConverter() {
		// The scale is in degrees per second per count and is turned into radians; raw 1000 gives
		// 27.465 deg/s, about 0.4794 rad/s.
		super(Math.PI/180.0*SCALE, 0.0);
	}

	public static UnitConverter getInstance() {
		if (instance != null) {
			return instance;
		} else {
			instance = new RadPerSecConverter();
		}
		return instance;
	}

	@Override
	public String getUnit() {
		return "[rad/s]";
	}
}
