/*
 * Callbacks for a received data update and for a peer address.
 */
package at.ixdavan.bauinf.comm;

import at.ixdavan.bauinf.forwarder.updates.DataUpdate;

public interface MessageListener
{
	void handleContext(DataUpdate context);
	void handlePeer(PeerAddress address);
}
