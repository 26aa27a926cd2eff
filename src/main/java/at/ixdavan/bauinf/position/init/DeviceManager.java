/*
 * Keeps one ControlDeviceLocal and MobileDeviceProxy pair per modem id and routes each modem
 * payload to the pair of its sender. A UuidPayload creates the pair, or replaces it when the
 * stored entry is active, records the UUID as a database identity and tells registration
 * listeners. Every payload for a known modem is then passed to its MobileDeviceProxy, and payloads
 * from a modem with no entry are logged and dropped.
 */
package at.ixdavan.bauinf.position.init;

import at.ixdavan.bauinf.comm.merlin.ConnectionListener;
import at.ixdavan.bauinf.comm.merlin.ControlModem;
import at.ixdavan.bauinf.comm.merlin.DataSink;
import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.Identity;
import at.ixdavan.bauinf.network.payload.types.Payload;
import at.ixdavan.bauinf.network.payload.types.UuidPayload;
import at.ixdavan.bauinf.utils.ApplicationState;
import at.ixdavan.bauinf.utils.ObserverList;
import at.ixdavan.bauinf.utils.ObserverNotifier;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * 
 * listens for modem updates and manages ControlDeviceLocal,
 * MobileDeviceLocal instances
 * 
 */
public class DeviceManager implements ConnectionListener, DataSink {

	private static final Logger logger = Logger
			.getLogger("at.ixdavan.bauinf.position.init.DeviceManager");

	/**
	 * Held only for the getter and setter; nothing else in this class reads it.
	 */
	private InitialAngleTest deviceListener;

	/**
	 * Registrations keyed by the modem id that payloads arrive with.
	 */
	private final HashMap<Short, DeviceRegistration> entries = new HashMap<Short, DeviceRegistration>();

	/** listens for data from modems */
	private final ControlModem modemManager;

	private final ListenerManager listenerManager;

	public DeviceManager(ControlModem manager) {
		modemManager = manager;
		// Registers for both modem payloads and connection events; connection events are only
		// logged.
		modemManager.setDataSink(this);
		modemManager.addListener(this);
		listenerManager = new ListenerManager();
	}

	public void shutdown() {
		// Each pair is torn down control side first, then the modem link is closed and
		// registration listeners are dropped.
		for (DeviceRegistration entry : entries.values()) {
			entry.controlDevice.onInitWalkStart();
			entry.mobileDevice.shutdown();
		}

		if (modemManager != null) {
			modemManager.disconnect();
		}
		listenerManager.clear();
	}

	// ConnectionListener
	@Override
	public void onDisconnected(short modemId) {
		logger.debug("lost connection to modem available: " + modemId);
	}

	@Override
	public void onConnected(short modemId) {
		logger.debug("new connection to modem available: " + modemId);
	}

	// DataSink

	/**
	 * handles messages received from a modem
	 */
	@Override
	public void deliver(short modemId, Payload payload) {
		logger.debug("received update from modem #" + modemId + " "
				+ payload.getClass().getName() + " " + modemId);
		DeviceRegistration entry = entries.get(modemId);
		// Trace for modem 3: a UuidPayload with no entry creates one; while isActive() is false,
		// further UuidPayloads are only forwarded; any other payload marks it active; a later
		// UuidPayload then counts as a restart that replaces the pair.
		if (payload instanceof UuidPayload
				&& (entry == null || entry.isActive())) {
			UuidPayload p = (UuidPayload) payload;

			// restart entry
			if (entry != null && entry.isActive()) {
				logger.info("instance on modem #" + modemId
						+ " has been restarted, shutdown old representation");
				// The old pair is shut down and removed from the map before ENTRY_REMOVED is
				// dispatched.
				entry.controlDevice.onInitWalkStart();
				entry.mobileDevice.shutdown();
				entries.remove(modemId);
				listenerManager.dispatch(ListenerManager.Event.ENTRY_REMOVED,
						entry);
			}

			logger.info("creating endpoint for modem #" + modemId);
			ControlDeviceLocal controlDevice = new ControlDeviceLocal();
			MobileDeviceProxy mobileDevice = new MobileDeviceProxy(
					modemManager, modemId, controlDevice, p.getUuid());
			// The control side must hold its mobile proxy before any payload is forwarded, because
			// its callbacks call into it.
			controlDevice.onMobileDeviceAvailable(mobileDevice);
			entry = new DeviceRegistration(mobileDevice, controlDevice);
			entries.put(modemId, entry);
			listenerManager.dispatch(ListenerManager.Event.ENTRY_ADDED, entry);
			registerIdentity(mobileDevice);
		}

		if (entry != null) {
			// The UuidPayload that created the entry is also forwarded to the new proxy.
			entry.mobileDevice.deliver(modemId, payload);
			if (!(payload instanceof UuidPayload)) {
				entry.setActive(true);
			}
		} else {
			logger.error("update received from unknown device: " + modemId);
		}
	}

	private void registerIdentity(MobileDeviceProxy proxy) {
		UUID uuid = proxy.getUuid();
		String name = "modem #" + proxy.getDeviceAddress();
		CadmsDB db = ApplicationState.getDatabase();
		// Without a database no identity is recorded.
		if (db != null) {
			Identity identity;
			try {
				// A failed lookup is treated like a missing identity, so an insert is still
				// attempted; any failure while saving or committing is logged and otherwise
				// ignored.
				identity = db.findIdentity(uuid);
			} catch (SQLException e) {
				logger.error("could not load identity from database", e);
				identity = null;
			}
			if (identity == null) {
				identity = new Identity(uuid, name,
						"automatically inserted when modem connected", null,
						null, null, null);
				try {
					db.saveIdentity(identity);
					db.commit();
					logger.info("added new identity to database, UUID: "
							+ uuid);
				} catch (Exception e) {
					logger.error("could not save new identity", e);
				}
			}
		}
	}

	public boolean addDeviceListener(DeviceRegistrationListener listener) {
		return listenerManager.add(listener);
	}

	public boolean removeDeviceListener(DeviceRegistrationListener listener) {
		return listenerManager.remove(listener);
	}

	public InitialAngleTest getDeviceListener() {
		return this.deviceListener;
	}

	public void setDeviceListener(InitialAngleTest deviceListener) {
		this.deviceListener = deviceListener;
	}

	public List<DeviceRegistration> getDeviceEntries() {
		// Returns a copy sorted by DeviceRegistration's own ordering, so callers cannot change the
		// map.
		ArrayList<DeviceRegistration> result = new ArrayList<DeviceRegistration>(
				entries.values());
		Collections.sort(result);
		return result;
	}

	static class ListenerManager
			extends
			ObserverList<DeviceRegistrationListener> {
		enum Event {
			ENTRY_ADDED, ENTRY_REMOVED
		}

		public ListenerManager() {
			super(
					new ObserverNotifier<DeviceRegistrationListener>() {
						@Override
						public void dispatch(
								DeviceRegistrationListener listener,
								Object... params) {
							// Dispatch params must be an Event followed by the DeviceRegistration
							// it concerns, as deliver passes them.
							Event event = (Event) params[0];
							DeviceRegistration entry = (DeviceRegistration) params[1];
							switch (event) {
							case ENTRY_ADDED:
								listener.onDeviceRegistered(entry);
								break;

							case ENTRY_REMOVED:
								listener.onDeviceRemoved(entry);
								break;

							default:
								throw new RuntimeException("unknown event "
										+ event);
							}
						}
					});
		}
	}
}
