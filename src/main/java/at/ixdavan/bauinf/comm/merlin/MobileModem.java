package at.ixdavan.bauinf.comm.merlin;

import at.ixdavan.bauinf.network.payload.types.Payload;

/**
 * The mobile modem can be connected to some control unit.
 */
public interface MobileModem extends Modem {
	
	/**
	 * Whether a control unit is currently reachable.
	 */
	boolean isInRange();
	
	/**
	 * This means that the modem currently has a connection to
	 * some control unit.
	 */
	boolean isConnected();

	/**
	 * Send binary payload to the control unit.
	 * @return was successful
	 */
	boolean send(Payload payload, boolean raw);
}
