package at.ixdavan.bauinf.comm;

import at.ixdavan.bauinf.forwarder.updates.DataUpdate;

/**
 * Lets a listener choose, per peer, whether an update is sent, and receive the updates the filter
 * produces.
 */
public interface FilterListener
{
	/** @return boolean whether the encoded context should be sent out to the peer given */
	boolean acceptPeer(DataUpdate data, PeerAddress peer);
	/** A new context was sent by the context filter */
	void handleContext(DataUpdate data);
}
