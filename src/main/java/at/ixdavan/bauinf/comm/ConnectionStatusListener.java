/*
 * Callbacks told when a peer connection is established or lost.
 */
package at.ixdavan.bauinf.comm;

public interface ConnectionStatusListener
{
	void onConnectionLost(PeerAddress peer, ConnectionControl connection);
	void onConnected(PeerAddress peer, ConnectionControl connection);
}
