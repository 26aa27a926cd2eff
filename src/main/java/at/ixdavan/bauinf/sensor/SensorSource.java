package at.ixdavan.bauinf.sensor;

/**
 * A channel provider that can report its SensorId.
 */
public interface SensorSource extends ChannelProvider {
	public SensorId getInfo();
}
