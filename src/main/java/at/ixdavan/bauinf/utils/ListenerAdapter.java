/*
 * Wraps a Listener as a java.util.Observer so ObservableValue can register it; update passes only
 * the notification argument on to the listener.
 */
package at.ixdavan.bauinf.utils;

import java.util.Observable;
import java.util.Observer;

@SuppressWarnings("rawtypes")
final class ListenerAdapter implements Observer {

	private final Listener listener;
	final ObservableValue source;

	public ListenerAdapter(ObservableValue observable, Listener listener) {
		this.source = observable;
		this.listener = listener;
	}
	
	@Override
	public void update(Observable o, Object arg) {
		listener.accept(arg);
	}
	
	@Override
	public boolean equals(Object obj) {
		// Two adapters are equal when they wrap the same listener, so a new adapter can find and
		// remove the one that was registered.
		return obj instanceof ListenerAdapter ? ((ListenerAdapter) obj).listener.equals(listener) : false;
	}
}
