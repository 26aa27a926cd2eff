package com.beltavio.android.backend.sensor;

import at.ixdavan.bauinf.sensor.math.MovingAverage;

/**
 * Android sensor wrapper that smooths the latest value with a moving average.
 */
public class AndroidImuSensor extends AndroidSensors {

	private final int sampleRate = 15;
	private final MovingAverage filter = new MovingAverage(sampleRate);

	public AndroidImuSensor() {
		super(false);
		startSampling();
	}

	public void startSampling() {
		// Starts unregistered; sensors are registered on the first getValue call.
		unregisterSensors();
	}

	public double getValue() {
		if (!registered) {
			registerSensors();
		}
		// Smooths the yaw over the last 15 samples.
		return filter.addSample(buffer.yaw);
	}

}
