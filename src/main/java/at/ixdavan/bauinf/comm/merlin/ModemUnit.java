package at.ixdavan.bauinf.comm.merlin;

import at.ixdavan.bauinf.comm.PeerAddress;

import java.util.UUID;

/**
 * One currently connected mobile unit.
 */
class ModemUnit {

	/** Used to associate incoming updates with this unit. */
	public UUID uuid;
	
	/**
	 * Peer this unit was seen on; used by send to reach it.
	 */
	public final PeerAddress connection;

	public final short address;

	/**
	 * Constructs a new mobile unit 
	 */
	public ModemUnit(PeerAddress connection) {
		this.connection = connection;
		// The address is fixed at construction from the connection's socket address.
		this.address = MobileModemInetImpl.addressOf(connection);
	}

}
