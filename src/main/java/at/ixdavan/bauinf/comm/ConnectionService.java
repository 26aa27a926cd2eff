package at.ixdavan.bauinf.comm;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Set;

/**
 * Adds sending, connecting, update listeners and start on top of ConnectionControl.
 */
public interface ConnectionService extends ConnectionControl
{
	/** @return true if still connected to server */
	boolean isConnected();
	
	boolean disconnect(PeerAddress address);
	/**
	 * Sends a message
	 * @return true if sending successful
	 */
	boolean send(PeerAddress host, ByteBuffer message);
	/**
	 * Adds a listener
	 * @return true if added
	 */
	boolean addListener(UpdateListener listener);
	
	/**
	 * The timeout is in milliseconds.
	 */
	boolean connect(InetSocketAddress address, long timeout);
	/**
	 * Returns a list of currently connected remote hosts
	 * @return the list, might not be modified
	 */
	Set<PeerAddress> getConnections();
	/**
	 * Removes a listener
	 * @return true if removed
	 */
	boolean removeListener(UpdateListener listener);
	
	void start();
}
