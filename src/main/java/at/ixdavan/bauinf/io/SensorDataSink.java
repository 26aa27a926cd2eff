package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.sensor.SensorId;

/**
 * Provides access to write data from multiple sensors to one file.
 *
 */
public interface SensorDataSink {

	/**
	 * Writes one line of data for the given sensor.
	 */
	public void write(SensorId id, String data);

	/**
	 * Stops output for the given sensor.
	 */
	public void remove(SensorId id);
}
