/*
 * Callback that receives a batch of updates together with their sending peer.
 */
package at.ixdavan.bauinf.comm;

import java.util.List;

public interface UpdateListener {

	void onUpdates(List<at.ixdavan.bauinf.forwarder.updates.DataUpdate> updates,
			PeerAddress source);
}
