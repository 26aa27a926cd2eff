/*
 * Couples an observer list of UpdateListener instances with DataUpdateHandler, so each
 * ReceivedUpdates item is unpacked for them; create also names the instance.
 */
package at.ixdavan.bauinf.comm;

import at.ixdavan.bauinf.utils.ObserverAdapter;
import at.ixdavan.bauinf.utils.ObserverList;

public class IncomingDataQueue extends ObserverAdapter<ReceivedUpdates, UpdateListener> {
	
	public IncomingDataQueue() {
		super(new ObserverList<UpdateListener>(new DataUpdateHandler()));
	}
	
	public static IncomingDataQueue create() {
		return (IncomingDataQueue) new IncomingDataQueue().setName("incomming data status queue");
	}
}
