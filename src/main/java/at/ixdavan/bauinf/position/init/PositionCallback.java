/*
 * Receives the stages of a mobile device's initialization: registration, track assignment, initial
 * and final positions, then ongoing status updates.
 */
package at.ixdavan.bauinf.position.init;

import at.ixdavan.bauinf.sensor.TimestampedPosition;

public interface PositionCallback
{
	void onRegistered();
	
	// execution stage transitions
	
	void onTrackAssigned(TimestampedPosition position);
	
	void onInitialPositionRequested();
	
	void onInitialPosition(TimestampedPosition partialPosition);
	
	void onInitWalkStart();
	
	void onFinalPosition(TimestampedPosition finalPosition);

	// position measurement processing 
	
	void onStatusUpdate(TimestampedPosition position);
}
