/*
 * Holds one Android reading of 14 doubles and acts as a factory that copies matching arrays into
 * new samples; setting values marks the command running, and clearing them stops it.
 */
package at.ixdavan.bauinf.sensor.android;

import at.ixdavan.bauinf.sensor.SensorCommand;
import at.ixdavan.bauinf.sensor.SensorFactory;

import java.io.InputStream;
import java.io.OutputStream;

public class SensorSample extends SensorCommand implements SensorFactory {

	/**
	 * sample contains 14 values (0..13): counter, ax, ay, az, gx, gy, gz, mx,
	 * my, mz, yaw, roll, pitch
	 */
	private static final int MAX_FIELD_INDEX = 13;

	public double[] values = new double[MAX_FIELD_INDEX+1];

	@Override
	public SensorCommand create(double[] values) {
		return copyValues(values);
	}

	@Override
	public void execute(OutputStream out, InputStream in) {
		throw new UnsupportedOperationException();
	}

	@Override
	public SensorCommand copy() {
		// Returns a fresh sample with zeroed values, not a copy of this one's values.
		return new SensorSample();
	}

	public double getZ() {
		// Field 0, the counter according to the field comment.
		return values[0];
	}

	public SensorSample copyValues(double[] values) {
		SensorSample result = new SensorSample();
		// A length mismatch yields null, e.g. a 13-element array makes create return null.
		if (result.values.length == values.length) {
			System.arraycopy(values, 0, result.values, 0, result.values.length);
		} else {
			result = null;
		}
		return result;
	}

	/**
	 * set incoming values
	 */
	public void setValues(double[] values) {
		// Stores the array itself, not a copy.
		this.values = values;
		setRunning(this.values != null);
	}

	/**
	 * clear incoming values
	 */
	public void clearValues() {
		setValues(null);
	}
}
