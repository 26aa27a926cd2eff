/*
 * Turns a status dispatch into the matching ConnectionListener callback.
 */
package at.ixdavan.bauinf.comm.merlin;

import at.ixdavan.bauinf.utils.ObserverNotifier;

/**
 * Updates the clients of new connections and disconnections.
 *
 */
class StatusDispatcher implements ObserverNotifier<ConnectionListener> {

	@Override
	public void dispatch(ConnectionListener listener, Object... args) {
		// Expects args as notifyStatus passes them: a boxed Short address first, then a Status.
		short address = (Short) args[0];
		AbstractModem.Status status = (AbstractModem.Status) args[1];
		switch (status) {
		case NEW_CONNECTION:
			listener.onConnected(address);
			break;
		case LOST_CONNECTION:
			listener.onDisconnected(address);
			break;
		}
	}

}
