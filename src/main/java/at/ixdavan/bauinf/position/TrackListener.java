/*
 * Called by PositionTrackRegistry.addTrack for each track it registers.
 */
package at.ixdavan.bauinf.position;

public interface TrackListener {
	void onTrackAdded(PositionTrack track);
}
