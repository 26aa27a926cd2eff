package at.ixdavan.bauinf.sensor.xsens;

/**
 * Tracks how much movement has been processed without producing a position.
 */
class MovementTimeout {
	/** maximum acceptable time of movement without position */ 
	public static final int MAX_SILENT_MOVEMENT = 500;
	
	private int accumulatedMovement = 0;
	
	/**
	 * Adds a given movement value (usually the number of samples processed in the 
	 * last data transform call). If the result value is bigger than 
	 * MAX_SILENT_MOVEMENT, the accumulated value is reset. 
	 * @param movement a measure for movement - does not need to be time.
	 */
	public void accumulate(int movement, int positionCount) {
		// Any produced position clears the counter, so only runs with no position at all add up.
		if(positionCount > 0) {
			accumulatedMovement = 0;
			return;
		}
		
		accumulatedMovement += movement;
		
		// With the limit 500, five empty calls of 120 samples each reach 600 and log once, then
		// counting starts again from zero.
		if(accumulatedMovement > MAX_SILENT_MOVEMENT) {
			XsensDataTransform.log.debug("no new position available: movement to small or filtered by other criteria.");
			accumulatedMovement = 0;
		}
	}
	
	
}
