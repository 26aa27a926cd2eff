/*
 * Connects to one master node named in configuration and sends payloads to it through a queue.
 * send wraps each payload and appends it to pendingPackets, then flushPending transmits as many as
 * it can. MasterConnectionListener sets master on connection and flushes again, so packets queued
 * before a connection go out later. disconnect empties the queue.
 */
package at.ixdavan.bauinf.comm.merlin;

import at.ixdavan.bauinf.comm.NetworkManager;
import at.ixdavan.bauinf.comm.PeerAddress;
import at.ixdavan.bauinf.forwarder.updates.MerlinDevicePayload;
import at.ixdavan.bauinf.network.payload.types.Payload;
import at.ixdavan.bauinf.utils.ApplicationState;
import at.ixdavan.bauinf.utils.ConfigRegistry;

import java.io.IOException;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Implementation of a simple mobile {@link Modem}.
 * 
 */
public class MobileModemInetImpl extends AbstractModem implements MobileModem {

	final static Logger logger = Logger
			.getLogger(MobileModemInetImpl.class.getName());
	
	/** The address this mobile modem is currently connected to. */
	PeerAddress master = null;

	/** Packets waiting to be sent to the master. */
	private Vector<MerlinDevicePayload> pendingPackets = new Vector<MerlinDevicePayload>();

	private final NetworkManager network = new NetworkManager(
			new MasterConnectionListener(this));

	@Override
	public boolean isInRange() {
		// False while no master is set; otherwise the pool call's result decides.
		return (master != null) && network.getPool().disconnect(master);
	}

	@Override
	public boolean isConnected() {
		return isInRange();
	}

	/**
	 * Send a frame to the control unit.
	 */
	@Override
	public boolean send(Payload pl, boolean raw) {
		final MerlinDevicePayload packet = new MerlinDevicePayload(ApplicationState.getDeviceId(), pl);
		pendingPackets.add(packet);
		return flushPending();
	}

	@Override
	public boolean connect() {
		boolean success = false;
		try {
			// isOpen starts the pool's loop; when that fails, the master is not contacted.
			if (!network.isOpen())
				return false;
			// The master address comes from the General config key network_master, defaulting to
			// the loopback address.
			final String masterAddress = ConfigRegistry.getConfig("General")
					.getString("network_master", "127.0.0.1");
			network.connectMaster(masterAddress);
			success = true;
		} catch (IOException e) {
			logger.error("could not use master node", e);
		}
		return success;
	}

	@Override
	public void disconnect() {
		network.resetPool();
		pendingPackets.clear();
	}

	final boolean flushPending() {
		boolean transmitted = false;
		if (isInRange()) {
			synchronized (pendingPackets) {
				int pos = -1;
				// Sends in queue order and stops at the first failure, so later packets never
				// overtake an unsent one; pos ends as the index of the last success.
				for (int n = 0; n < pendingPackets.size(); n++) {
					final MerlinDevicePayload packet = pendingPackets.get(n);
					if (network.acceptPeer(packet, master) == true)
						pos = n;
					else
						break;
				}
				if (pos >= 0) {
					logger.debug("sent " + (pos + 1) + " packets successfully");
					// Example: five queued, the first three succeed, pos is 2, those three are
					// removed, two stay and the method returns false.
					if (pos + 1 == pendingPackets.size())
						pendingPackets.clear();
					else
						pendingPackets.subList(0, pos + 1).clear();
				}
				else
					logger.warn("could not send any packet successfully");
				transmitted = pendingPackets.isEmpty();
			}
		} else 
			logger.warn("not in range of control, cannot send data");
		return transmitted;
	}

	/**
	 * Computes a modem address for a socket address
	 */
	public static short addressOf(PeerAddress p) {
		final int hash = p.socketAddress.hashCode();
		// Folds the high half of the socket address hash into the low 16 bits; for hash 0x00010002
		// the OR gives 0x00010003, and the short cast keeps 3.
		return (short) (hash | (hash >> 16));
	}

}
