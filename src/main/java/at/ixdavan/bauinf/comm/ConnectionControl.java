/*
 * Operations to query connections, drop a peer, and add or remove connection status listeners.
 */
package at.ixdavan.bauinf.comm;

import java.util.Set;

public interface ConnectionControl
{
	boolean isConnected();
	boolean addConnectionListener(ConnectionStatusListener listener);
	boolean disconnect(PeerAddress address);
	Set<PeerAddress> getConnections();
	boolean removeConnectionListener(ConnectionStatusListener listener);
}
