package at.ixdavan.bauinf.comm.merlin;

/**
 * An interface for exchanging binary data with some
 * device. The type of device is not important, it could
 * be a control device or a mobile device.
 *
 */
public interface Modem {
	
	/**
	 * Sets the data sink, which receives binary payload for
	 * further processing.
	 */
	public void setDataSink(DataSink dataSink);
	
	/**
	 * Connects the modem to the network.
	 */
	public boolean connect();
	
	/**
	 * The listener is informed when a mobile unit connects or
	 * disconnects.
	 */
	public boolean addListener(ConnectionListener listener);

	/**
	 * Implementations drop their connections; the mobile modem also discards queued packets.
	 */
	public void disconnect();
	
	/**
	 * Returns whether the listener was registered.
	 */
	public boolean removeListener(ConnectionListener listener);
}
