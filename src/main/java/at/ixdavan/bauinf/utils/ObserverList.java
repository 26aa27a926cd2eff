/*
 * Keeps a Vector of observers without duplicates, plus an array snapshot rebuilt on every change.
 * dispatch loops over the snapshot and gives each observer and the arguments to the
 * ObserverNotifier, so observers added or removed during a dispatch only count from the next one.
 */
package at.ixdavan.bauinf.utils;

import java.util.Vector;

@SuppressWarnings("unchecked")
public class ObserverList<ObserverType> {

	private final ObserverNotifier<ObserverType> dispatcher;
	private final Vector<ObserverType> observers;
	private ObserverType[] snapshot;
	
	public ObserverList(ObserverNotifier<ObserverType> dispatcher) {
		this.dispatcher = dispatcher;
		observers = new Vector<ObserverType>();
		refreshSnapshot();
	}
	
	public void dispatch(Object...args) {
		for (ObserverType t : snapshot) {
			dispatcher.dispatch(t, args);
		}
	}
	
	public boolean add(ObserverType listener) {
		boolean result = false;
		synchronized (observers) {
			// The contains check and the add share one lock, so two adds at once cannot insert the
			// same observer twice; returns true only when it was added.
			if (!observers.contains(listener)) {
				observers.add(listener);
				refreshSnapshot();
				result = true;
			}
		}
		return result;
	}
	
	public boolean remove(ObserverType listener) {
		boolean result = observers.remove(listener);
		refreshSnapshot();
		return result;
	}
	
	public int clear() {
		synchronized (observers) {
			// Returns how many observers were removed.
			int size = observers.size();
			observers.clear();
			refreshSnapshot();
			return size;
		}
	}
	
	public int size() {
		return observers.size();
	}
	
	@Override
	public String toString() {
		// Builds text such as "observers: 2 ( a, b, )", with a separator after the last entry too.
		StringBuilder sb = new StringBuilder("observers: ");
		sb.append(snapshot.length).append(" ( ");
		for (ObserverType o : snapshot) {
			sb.append(o.toString());
			sb.append(',').append(' ');
		}
		sb.append(')');
		return sb.toString();
	}
	
	private void refreshSnapshot() {
		snapshot = observers.toArray((ObserverType[]) new Object[observers.size()]);
	}
	
}
