/*
 * Wraps a barometer data filter in a continuous sensor agent with a pass-through processor, and
 * starts the agent's gathering thread at construction. Callers therefore only need to hand the
 * object to the sensor manager.
 */
package com.beltavio.android.backend.sensor;

import at.ixdavan.bauinf.sensor.AbstractSensorAgent;
import at.ixdavan.bauinf.sensor.ContinuousAgent;
import at.ixdavan.bauinf.sensor.PassThroughProcessor;
import at.ixdavan.bauinf.sensor.SensorAgentInfo;
import at.ixdavan.bauinf.sensor.SensorDataFilter;
import at.ixdavan.bauinf.sensor.SensorId;
import at.ixdavan.bauinf.sensor.SensorManager;
import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.sensor.pressure.BarometerSample;

import java.util.ArrayList;
import java.util.List;

/**
 * Sensor agent of the internal barometer; the agent is handed to the sensor
 * manager on creation.
 */
public class InternalBarometer implements SensorAgentInfo {

	/** sensor identifier */
	private static final int ID = 1;

	private AbstractSensorAgent sensor = null;

	public InternalBarometer(final SensorDataFilter filter) {
		final SensorId sensorid = new SensorId(SensorType.BAROMETER, "InternalBarometer");
		sensor = new ContinuousAgent(filter, sensorid, new BarometerSample(), new PassThroughProcessor(), ID);
		// Runs before SensorPackage passes this object to sensorManager.startSensor, so gathering
		// has already begun by then.
		SensorManager.startGatheringThread(sensor);
	}

	@Override
	public boolean isActive() {
		// True once the constructor has finished, because the field is only ever set to a new
		// agent.
		return sensor != null;
	}

	@Override
	public AbstractSensorAgent getAgent() {
		return sensor;
	}

	@Override
	public List<String> getDetails() {
		return new ArrayList<String>();
	}

}
