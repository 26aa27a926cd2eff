package at.ixdavan.bauinf.position.init;

public enum MobileState 	
{
	/**
	 * States a mobile device passes through during initialization, roughly in declared order.
	 */
	WAIT_FOR_CONTROL_DEVICE,       // controler not selected, initialization not started (registration not started)
	REGISTRATING,                  // waiting for the UUID packet
	
	WAIT_FOR_INITIAL_POSITION_REQUEST,     // waiting for the command to send incomplete position
	WAIT_FOR_TRACK,
	SENDING_INITIAL_POSITION,
	
	WAIT_FOR_INIT_WALK_START,      // waiting for the command to start init walk sequence
	INIT_WALK_ONGOING,             // inititialization walk is running
	WAIT_FOR_INIT_WALK_COMPLETION,
	
	INITIALIZATION_COMPLETED,
	SHUTTING_DOWN                  // device is scheduled for removal
}
