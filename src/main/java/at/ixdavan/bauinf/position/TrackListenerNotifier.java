package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.utils.ObserverNotifier;

/**
 * Adapts the generic observer dispatch: the single argument must be the added PositionTrack, which
 * is passed to onTrackAdded.
 */
class TrackListenerNotifier implements ObserverNotifier<TrackListener> {
	@Override
	public void dispatch(TrackListener observer, Object... arguments) {
		assert arguments.length == 1;
		
		observer.onTrackAdded((PositionTrack)arguments[0]);
	}
}
