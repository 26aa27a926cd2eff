package at.ixdavan.bauinf.comm.merlin;

import at.ixdavan.bauinf.utils.ObserverList;

/**
 * Base implementation of a Modem. The enum Status denotes a connect/disconnect
 * event.
 */
public abstract class AbstractModem implements Modem {

	public enum Status {
		NEW_CONNECTION, LOST_CONNECTION
	};

	/**
	 * Each registered listener is called through StatusDispatcher, which expects the dispatch
	 * arguments as a Short address followed by a Status.
	 */
	private final ObserverList<ConnectionListener> listeners = new ObserverList<ConnectionListener>(
			new StatusDispatcher());

	/**
	 * The DataSink is strong bound to this modem. It receives all messages (data
	 * packets) arriving from some client.
	 */
	protected DataSink dataSink;

	@Override
	public final void setDataSink(DataSink dataSink) {
		// Only one sink is held; a later call replaces the earlier one, and null stops delivery.
		this.dataSink = dataSink;
	}

	@Override
	public final boolean addListener(ConnectionListener listener) {
		return listeners.add(listener);
	}

	@Override
	public final boolean removeListener(ConnectionListener listener) {
		return listeners.remove(listener);
	}

	/**
	 * Dispatches a new status to all registered listeners.
	 *
	 * @param address the address of a modem unit which has a new status
	 * @param status the new status of that unit
	 */
	protected final void notifyStatus(short address, Status status) {
		// The address is boxed to a Short here, which is the type StatusDispatcher casts args[0]
		// back to.
		listeners.dispatch(address, status);
	}

}
