/*
 * Checks samples one at a time and can be reset to its start state.
 */
package at.ixdavan.bauinf.sensor;

public interface SensorDataFilter {

	public void reset();

	public boolean accept(SensorCommand sample);
}
