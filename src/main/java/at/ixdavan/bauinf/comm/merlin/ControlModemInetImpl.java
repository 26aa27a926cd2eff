/*
 * Accepts connections from mobile units over a NetworkManager and exchanges payloads with them by
 * short address. Each new peer becomes a ModemUnit in units and raises a NEW_CONNECTION status.
 * Incoming MerlinDevicePayload updates are matched to a unit by UUID, binding the UUID to a not
 * yet associated unit on first sight, and passed to the DataSink. send looks the address up in
 * units and hands a wrapped payload to the network. Both listener methods lock the listener's own
 * monitor, so handlePeer's notifyAll can wake a handleContext that is waiting for a unit.
 */
package at.ixdavan.bauinf.comm.merlin;

import at.ixdavan.bauinf.comm.MessageListener;
import at.ixdavan.bauinf.comm.NetworkManager;
import at.ixdavan.bauinf.comm.PeerAddress;
import at.ixdavan.bauinf.forwarder.updates.DataUpdate;
import at.ixdavan.bauinf.forwarder.updates.MerlinDevicePayload;
import at.ixdavan.bauinf.network.payload.types.Payload;
import at.ixdavan.bauinf.utils.ApplicationState;

import java.util.UUID;
import java.util.Vector;

import org.apache.log4j.Logger;

public class ControlModemInetImpl extends AbstractModem implements
		ControlModem {

	final static Logger logger = Logger
			.getLogger(ControlModemInetImpl.class.getName());

	/**
	 * List of all registered mobile units;
	 * this has to be a Vector (synchronized storage).
	 */
	final Vector<ModemUnit> units = new Vector<ModemUnit>();

	private final NetworkManager network = new NetworkManager(
			new MessageListener() {

				@Override
				public synchronized void handleContext(DataUpdate context) {
					DataSink sink = dataSink; // shortcut
					if (sink != null) {
						if (context instanceof MerlinDevicePayload) {
							final UUID uuid = context.getUuid();
							ModemUnit unit = findUnit(uuid);
							// Makes up to two association attempts, and each failure is followed
							// by wait(500), which releases the listener's monitor so handlePeer
							// can add a unit meanwhile; if no unit ever appears, about a second
							// passes before the update is dropped.
							for (int i = 0; i < 2 && (unit == null); i++) {
								unit = associate(uuid);
								if (unit == null)
									try {
										wait(500);
									} catch (InterruptedException e1) {
										logger.debug("interrupted while waiting");
									}
							}
							final Payload pl = ((MerlinDevicePayload) context)
									.getPayload();
							// If no unit could be found or associated, unit is still null here and
							// the update is logged and dropped.
							if (unit != null)
								sink.deliver(unit.address, pl);
							else
								logger.error("no mobile unit available for " + uuid);
						} else
							logger.error("received data update of unknown type: "
									+ context.getClass().getName());
					} else
						logger.warn("no data consumer");
				}

				private ModemUnit associate(UUID uuid) {
					ModemUnit unit = null;
					synchronized (units) {
						boolean assigned = false;
						// Claims the first unit that has no UUID yet; any further unassigned units
						// only cause the fatal log, so with two fresh peers the earlier one in the
						// vector gets the UUID.
						for (ModemUnit mu : units) {
							if (mu.uuid != null)
								continue;
							if (assigned) // already assigned another unit?
								logger.fatal("more than one not yet associated mobile units exist. Association is random");
							else {
								assigned = true;
								unit = mu;
								unit.uuid = uuid;
							}
						}
					}
					return unit;
				}

				@Override
				public synchronized void handlePeer(PeerAddress connection) {
					logger.debug("new connection available to " + connection);
					final ModemUnit mu = new ModemUnit(connection);
					units.add(mu);
					// Wakes handleContext threads waiting in the association loop.
					notifyAll();
					notifyStatus(mu.address, Status.NEW_CONNECTION);
				}

			});

	@Override
	public boolean send(short address, Payload payload) {
		boolean result = false;
		final PeerAddress connection = findConnection(address);
		if (connection != null) {
			final MerlinDevicePayload update = new MerlinDevicePayload(
					ApplicationState.getDeviceId(), payload);
			result = network.acceptPeer(update, connection);
		} else
			logger.error("modem #" + address + " is unknown");
		return result;
	}

	@Override
	public boolean connect() {
		// A network that is already listening counts as connected; otherwise the result of isOpen
		// decides.
		boolean ok = network.isListening();
		if (!ok)
			ok = network.isOpen();
		return ok;
	}

	@Override
	public void disconnect() {
		network.resetPool();
	}

	private PeerAddress findConnection(final short address) {
		PeerAddress result = null;
		synchronized (units) {
			// Addresses are folded hashes, so two peers could share one; the first matching unit
			// in insertion order wins.
			for (ModemUnit mu : units)
				if (mu.address == address) {
					result = mu.connection;
					break;
				}
		}
		return result;
	}

	private ModemUnit findUnit(UUID uuid) {
		ModemUnit result = null;
		synchronized (units) {
			for (ModemUnit mu : units) {
				if ((mu.uuid != null) && mu.uuid.equals(uuid)) {
					result = mu;
					break;
				}
			}
		}
		return result;
	}

}
