/*
 * Receives a control state change together with its callback and both states.
 */
package at.ixdavan.bauinf.position.init;

public interface ControlStateListener 
{
	 void onControlStateChanged(PositionCallback cp, ControlState oldState, ControlState changedState);
}
