/*
 * Wraps a barometer SensorSource as a PositionTransformer with a fixed id that doubles as its
 * display name, and offers formatPressure to render a sample's pressure as text.
 */
package at.ixdavan.bauinf.sensor.pressure;

import at.ixdavan.bauinf.sensor.PositionTransformer;
import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.SensorCommand;
import at.ixdavan.bauinf.sensor.SensorSource;

import java.util.ArrayList;
import java.util.List;

public class BarometerSensor extends PositionTransformer {

	public BarometerSensor(SensorSource src) {
		super(src);
	}

	@Override
	protected List<RawPosition> transform(SensorCommand[] samples) {
		return new ArrayList<RawPosition>();
	}
	
	/**
	 * Double.toString picks plain or scientific notation by magnitude; for example, 1013.25 stays
	 * "1013.25".
	 */
	public static String formatPressure(BarometerSample sample) {
		return Double.toString(sample.getPressure());
	}
	
	@Override
	public String getName() {
		return getId();
	}

	@Override
	public String getId() {
		return "Barometer data";
	}
}
