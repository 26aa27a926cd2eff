/*
 * Notified with a mobile device, its previous state and its new state.
 */
package at.ixdavan.bauinf.position.init;

public interface MobileStateListener
{
	void onStateChanged(MobileDevice mobileDevice, MobileState state, MobileState newState);
}
