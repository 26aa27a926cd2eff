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
}
