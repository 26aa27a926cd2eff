/*
 * Strategy that delivers the arguments of one dispatch to a single observer.
 */
package at.ixdavan.bauinf.utils;

@FunctionalInterface
public interface ObserverNotifier<ObserverType> {
	public void dispatch(ObserverType o, Object...args);
}
