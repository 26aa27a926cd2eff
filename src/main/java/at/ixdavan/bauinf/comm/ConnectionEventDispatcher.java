/*
 * Delivers one queued connection status event to a single listener, choosing onConnected or
 * onConnectionLost by the event's type.
 */
package at.ixdavan.bauinf.comm;

import at.ixdavan.bauinf.utils.ObserverNotifier;

class ConnectionEventDispatcher implements ObserverNotifier<ConnectionStatusListener>
{
	@Override
	public void dispatch(ConnectionStatusListener listener, Object... args)
	{
		// args[0] must be a StatusEvent, and any other first argument throws ClassCastException
		// here.
		ConnectionStatusEventQueue.StatusEvent event =
			(ConnectionStatusEventQueue.StatusEvent) args[0];
		switch (event.type)
		{
			case NEW_CONNECTION:
				listener.onConnected(event.host, event.connection);
				break;
			case LOST_CONNECTION:
				listener.onConnectionLost(event.host, event.connection);
				break;
			default:
				throw new IllegalArgumentException("unknown type: " + event.type);
		}
	}
}
