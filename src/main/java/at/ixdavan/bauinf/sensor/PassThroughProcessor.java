/*
 * Leaves samples unchanged and formats each as its pressure; a sample that isn't a BarometerSample
 * fails the cast.
 */
package at.ixdavan.bauinf.sensor;

import at.ixdavan.bauinf.sensor.pressure.BarometerSample;

public class PassThroughProcessor implements DataFormatter {

	@Override
	public SensorCommand convert(final SensorCommand data) {
		return data;
	}

	@Override
	public String format(final SensorCommand data) {
		return Double.toString(((BarometerSample) data).getPressure());
	}
}
