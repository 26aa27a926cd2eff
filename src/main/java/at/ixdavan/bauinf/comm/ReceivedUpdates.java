/*
 * Pairs a list of decoded updates with the peer they came from, for delivery to
 * UpdateListener.onUpdates.
 */
package at.ixdavan.bauinf.comm;

import java.util.List;

public class ReceivedUpdates {
	final List<at.ixdavan.bauinf.forwarder.updates.DataUpdate> updates;
	final PeerAddress source;
	
	public ReceivedUpdates(List<at.ixdavan.bauinf.forwarder.updates.DataUpdate> updates, PeerAddress source) {
		this.updates = updates;
		this.source = source;
	}
}
