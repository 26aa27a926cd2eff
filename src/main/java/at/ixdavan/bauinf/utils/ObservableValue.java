/*
 * Typed wrapper over java.util.Observable that registers Listeners through ListenerAdapter and
 * sends published values to them.
 */
package at.ixdavan.bauinf.utils;

import java.util.Observable;

public class ObservableValue<O extends Listener<E>, E> extends Observable {
	
	public void addListener(O listener) {
		super.addObserver(new ListenerAdapter(this, listener));
	}
	
	public void removeListener(O listener) {
		// Removal works because ListenerAdapter equality compares the wrapped listeners.
		super.deleteObserver(new ListenerAdapter(this, listener));
	}
	
	@Override
	public void notifyObservers(Object arg) {
		publish((E)arg);
	}

	public void publish(final E arg) {
		// Without setChanged, Observable sends nothing. Calling super also avoids looping back
		// into the override above.
		super.setChanged();
		super.notifyObservers(arg);
	}
}
