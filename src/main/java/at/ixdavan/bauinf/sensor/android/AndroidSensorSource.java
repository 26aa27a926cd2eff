/*
 * Exposes the device's internal Android sensor as a source: the constructor builds a continuous
 * agent of type ANDROID with id "internal", a SensorSample prototype, identity formatting and the
 * IMU sample threshold, then starts its gathering thread.
 */
package at.ixdavan.bauinf.sensor.android;

import at.ixdavan.bauinf.sensor.AbstractSensorAgent;
import at.ixdavan.bauinf.sensor.ContinuousAgent;
import at.ixdavan.bauinf.sensor.DataFormatter;
import at.ixdavan.bauinf.sensor.SensorAgentInfo;
import at.ixdavan.bauinf.sensor.SensorDataFilter;
import at.ixdavan.bauinf.sensor.SensorId;
import at.ixdavan.bauinf.sensor.SensorManager;
import at.ixdavan.bauinf.sensor.SensorType;

import java.util.ArrayList;
import java.util.List;

public class AndroidSensorSource implements SensorAgentInfo {
	private AbstractSensorAgent sensor = null;

	public AndroidSensorSource(SensorDataFilter filterChain) {

		SensorId id = new SensorId(SensorType.ANDROID,"internal");
		SensorSample sm = new SensorSample();
		sensor = new ContinuousAgent(filterChain,id, sm,DataFormatter.IDENTITY ,SensorManager.IMU_SAMPLE_THRESHOLD);
		// Data collection starts as soon as an instance is created.
		SensorManager.startGatheringThread(sensor);
	}

	@Override
	public AbstractSensorAgent getAgent() {
		return sensor;
	}

	@Override
	public List<String> getDetails() {
		return new ArrayList<String>();
	}

	@Override
	public boolean isActive() {
		// sensor is only assigned in the constructor, so this is always true for a constructed
		// instance.
		return sensor != null;
	}

}
