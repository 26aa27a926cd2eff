/*
 * Callbacks a SensorManager fires when a sensor is added or stopped.
 */
package at.ixdavan.bauinf.sensor;

public interface SensorManagerListener {

	void onSensorAdded(SensorManager sensorManager, SensorId sensor);

	void onSensorStopped(SensorManager sensorManager, SensorId sensor);
}
