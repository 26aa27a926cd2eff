package at.ixdavan.bauinf.comm.merlin;

import at.ixdavan.bauinf.network.payload.types.Payload;

/**
 * Control device can send data, too.
 */
public interface ControlModem extends Modem {
	
	/**
	 * Send binary payload to the given mobile station.
	 * @param address the address of the mobile unit
	 * @return was successful
	 */
	boolean send(short address, Payload payload);

}
