/*
 * Links QueueProcessor hooks to an ObserverList: each added element is sent to the current
 * observers, and clearing the processor also removes all observers.
 */
package at.ixdavan.bauinf.utils;

public abstract class ObserverAdapter<E, L> extends QueueProcessor<E> {

	private final ObserverList<L> observers;
	
	public ObserverAdapter(ObserverList<L> observers) {
		this.observers = observers;
	}
	
	public final boolean addObserver(L l) {
		return observers.add(l);
	}
	
	public final boolean removeObserver(L l) {
		return observers.remove(l);
	}
	
	public final void clearObservers() {
		observers.clear();
	}

	public int countObservers() {
		return observers.size();
	}
	
	@Override
	protected final void onClear() {
		observers.clear();
	}

	@Override
	protected final void onAdd(E e) {
		// Skips dispatch when no observer is registered.
		if (observers.size() > 0) {
			observers.dispatch(e);
		}
	}
}
