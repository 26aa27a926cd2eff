/*
 * Unpacks the ReceivedUpdates passed as the first dispatch argument and hands its updates and
 * source to the listener.
 */
package at.ixdavan.bauinf.comm;

import at.ixdavan.bauinf.utils.ObserverNotifier;

class DataUpdateHandler
implements ObserverNotifier<UpdateListener> {

	@Override
	public void dispatch(UpdateListener listener, Object... data) {
		ReceivedUpdates ou = (ReceivedUpdates) data[0];
		listener.onUpdates(ou.updates, ou.source);
	}
}
