package at.ixdavan.bauinf.comm.merlin;

import at.ixdavan.bauinf.network.payload.types.Payload;

/**
 * The modem has one designated data receiver, which is then called back
 * whenever some new data arrives at this modem.
 *
 */
public interface DataSink {
	
	/**
	 * Deliver data received from a remote unit to the data sink.
	 * @param address the address of the remote unit
	 */
	public void deliver(short address, Payload payload);

}
