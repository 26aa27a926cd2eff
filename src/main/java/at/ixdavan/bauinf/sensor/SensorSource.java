package at.ixdavan.bauinf.sensor;

/**
 * A channel provider that can report its SensorId.
 */
public interface SensorSource extends ChannelProvider {
	public SensorId getInfo();

	/** hands samples buffered so far to the consumers */
	public void flush();
}
