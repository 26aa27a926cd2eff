package com.beltavio.android.backend.sensor;

import android.hardware.SensorEventListener;
import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Intermediate Buffer
 * <p>Converts data from android.hardware.SensorManager to a double[] Format accepted by
 * the the Beltavio Backend
 */
public class AndroidSensorBuffer {

	/**
	 * Created lazily on the first sample, so nextSample returns null until a sample has arrived.
	 */
	private BlockingQueue<double[]> queue;
	private long firstTimestamp;
	private long lastTimestamp;

	private double startTime;
	/**
	 * 100 converts hPa to Pa, for example 1013.25 hPa becomes 101325 Pa.
	 */
	private static final float SCALE = 100f;

	public float latestValue;

	/** 
	 * Conversion factor form nanos to seconds
	 * e.g.: 123456789 nanos = 0.123456789 s 
	 */
	private final double NANOS_TO_SECONDS = Math.pow(10,-9f);

	public SensorEventListener listener;

	public AndroidSensorBuffer(){
		listener = new SensorEventForwarder(this);
	}

	final void addSample(final long timestamp) {

		// Double-checked creation; the first timestamp becomes the zero point of the relative
		// time.
		if (queue == null) {
			synchronized (this) {
				// set the queue variable in a synchronized matter
				if (queue == null) {
					lastTimestamp = timestamp;
					firstTimestamp = lastTimestamp;	
					startTime = System.currentTimeMillis()/1000.0;

					queue = new LinkedBlockingQueue<>();
				}
			}
		}
		// Queues the value of the previous cycle once the timestamp changes, so each sample is
		// emitted one event late and repeated timestamps are dropped.
		if (lastTimestamp != timestamp) {
			// Elapsed sensor time is added to the wall-clock start. For example, 2,500,000,000 ns
			// after a start at 1000.0 s gives a time of 1002.5 s.
			final double seconds = (lastTimestamp - firstTimestamp) * NANOS_TO_SECONDS;
			// the listener of the sensor has to call follow exactly once with
			// each sampling cycle. The resulting queue has to be filled with
			// values similar to the bluetooth sensors
			if (!queue.offer(new double[] { seconds+startTime,	latestValue*SCALE })) {
				// This should never happen
				throw new RuntimeException("Android SensorData-Queue Full");
			}
			lastTimestamp = timestamp;
		}
	}

	public void clear(){
		// Throws NullPointerException if called before the first sample has created the queue.
		queue.clear();
	}

	/** 
	 * Blocks until there is the next sensor value in the queue.
	 * <p>Returns null if no sample has been queued yet or if waiting is interrupted.
	 */
	public double[] nextSample() {
		double[] backuppoint = null;
		try {
			backuppoint = (queue == null) ? null : queue.take();
		} catch (InterruptedException e) {
			Log.e("AndroidInternalSensors: waiting for next sample interrupted", String.valueOf(e.getMessage()));
		}
		return  backuppoint;
	}


}
