package at.ixdavan.bauinf.sensor;

/**
 * Called when availability changes.
 */
public interface StateListener {

	void onStateChanged(final boolean available);

	/**
	 * Told by the plausibility check after each corrected position whether it lies near a wall;
	 * integrations that make use of it override this.
	 */
	default void sendPosition(final boolean nearWall) {
	}
}
