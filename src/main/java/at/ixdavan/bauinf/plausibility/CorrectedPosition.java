package at.ixdavan.bauinf.plausibility;

import at.ixdavan.bauinf.sensor.TimestampedPosition;

public class CorrectedPosition extends TimestampedPosition {
	/**
	 * Plain public flag, false unless set after construction.
	 */
	public boolean wallCorrection = false;

	public CorrectedPosition() {
	}

	public CorrectedPosition(double x, double y, double z, double timestamp) {
		super(x, y, z, timestamp);
	}
	
	public CorrectedPosition(TimestampedPosition copy) {
		super(copy);
	}

	/**
	 * Projects the planar position onto the unit axis whose x component is the given value, e.g.
	 * a wall normal component: {@code c * x + sqrt(1 - c^2) * y}.
	 */
	public double projectOnto(double component) {
		return component * x + Math.sqrt(Math.max(0, 1 - component * component)) * y;
	}
}
