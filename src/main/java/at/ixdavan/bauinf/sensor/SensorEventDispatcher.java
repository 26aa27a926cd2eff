/*
 * Delivers one sensor manager event to a listener. The parameters must be the SensorManager, the
 * SensorEvent and the SensorId, in that order. Any event other than added or stopped throws
 * IllegalArgumentException.
 */
package at.ixdavan.bauinf.sensor;

import at.ixdavan.bauinf.utils.ObserverNotifier;

class SensorEventDispatcher implements ObserverNotifier<SensorManagerListener> {
	
	@Override
	public void dispatch(SensorManagerListener listener, Object... parameters) {
		assert (parameters.length == 3);

		SensorManager sensorManager = (SensorManager) parameters[0];
		SensorManager.SensorEvent event = (SensorManager.SensorEvent) parameters[1];
		SensorId sensorId = (SensorId) parameters[2];

		switch (event) {
		case SENSOR_ADDED:
			listener.onSensorAdded(sensorManager, sensorId);
			break;

		case SENSOR_STOPPED:
			listener.onSensorStopped(sensorManager, sensorId);
			break;
		default:
			throw new IllegalArgumentException();
		}
	}

}
