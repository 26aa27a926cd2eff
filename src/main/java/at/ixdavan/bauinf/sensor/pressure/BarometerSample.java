/*
 * Holds one barometer reading, pressure and temperature, and serves as its own factory for
 * building samples from parsed number arrays. Samples are only filled from data here, so execute
 * refuses to talk to a device.
 */
package at.ixdavan.bauinf.sensor.pressure;

import at.ixdavan.bauinf.sensor.SensorCommand;
import at.ixdavan.bauinf.sensor.SensorFactory;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class BarometerSample extends SensorCommand implements SensorFactory {
	private static final Logger LOG = Logger.getLogger(BarometerSample.class);
	private double pressure;
	private double temperature;

	@Override
	public SensorCommand copy() {
		return new BarometerSample();
	}

	@Override
	public double getZ() {
		return this.temperature; // temperature reported as the z value
	}

	@Override
	public void execute(OutputStream sensor, InputStream in) {
		throw new UnsupportedOperationException();
	}

	public double getPressure() {
		return pressure;
	}

	/**
	 * Expects at least two values, temperature first, then pressure. For example, {21.5, 1013.2}
	 * gives temperature 21.5 and pressure 1013.2. The sample is then marked as running.
	 */
	public void setValues(double[] values) {
		temperature = values[0];
		pressure = values[1];
		setRunning(true);
	}

	@Override
	public SensorCommand create(double[] values) {
		BarometerSample sample = new BarometerSample();
		sample.pressure = values[0];
		sample.setRunning(true);
		return sample;
	}
}
