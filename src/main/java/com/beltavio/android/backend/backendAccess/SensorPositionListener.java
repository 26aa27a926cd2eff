package com.beltavio.android.backend.backendAccess;

import at.ixdavan.bauinf.utils.UtmCoordinate;

/**
 * Callback for sensor position changes.
 *
 */
public interface SensorPositionListener {
	/**
	 * Receives the sensor access that reported the change and the new UTM position.
	 */
	void onPositionChanged(BELTAVIOSensorAccess position, UtmCoordinate utm);
}
