package at.ixdavan.bauinf.comm.merlin;

/**
 * Callbacks run on whichever thread reports the status change.
 */
public interface ConnectionListener {
	
	/**
	 * When a new device is connected to this device (at address).
	 */
	public void onConnected(short address);
	
	/**
	 * Sometime later a device is disconnected
	 */
	public void onDisconnected(short address);

}
