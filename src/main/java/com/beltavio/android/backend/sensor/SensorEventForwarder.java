/*
 * Android listener that passes each reading to its buffer; accuracy changes are ignored.
 */
package com.beltavio.android.backend.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Transfers SensorEvents from SensorManager to AndroidSensorBuffer
 */
public class SensorEventForwarder implements SensorEventListener {

	final AndroidSensorBuffer buffer;

	public SensorEventForwarder(final AndroidSensorBuffer buffer) {
		this.buffer = buffer;
	}

	@Override
	public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
	}

	@Override
	public void onSensorChanged(final SensorEvent event) {
		// Must run before latestValue is overwritten: the buffer queues the previous event's value
		// with the previous timestamp.
		buffer.addSample(event.timestamp);
		buffer.latestValue = event.values[0];
	}

}
