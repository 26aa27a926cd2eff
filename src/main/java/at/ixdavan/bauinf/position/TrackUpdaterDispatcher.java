/*
 * Routes a track event to the matching PositionTrackUpdater method, casting the payload by event
 * type. A payload of the wrong type throws ClassCastException, and an event without a case reaches
 * the default branch and throws.
 */
package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.model.ips.CoordinateTransform;
import at.ixdavan.bauinf.position.ModifiablePositionTrack.ListenerManager.Event;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.ObserverNotifier;

/**
 * arguments[0] is the Event, arguments[1] the track, and arguments[2] a payload whose type depends
 * on the event.
 */
class TrackUpdaterDispatcher implements ObserverNotifier<PositionTrackUpdater> {
	@Override
	public void dispatch(PositionTrackUpdater listener, Object... arguments) {
		// A null event throws at the switch, and fewer than three arguments throw
		// ArrayIndexOutOfBoundsException before the listener is called.
		Event event = (Event)arguments[0];
		ModifiablePositionTrack track = (ModifiablePositionTrack)arguments[1];
		
		switch (event) {
		case POSITION_UPDATE:
			listener.updatePosition(track, (TimestampedPosition)arguments[2]);
			break;
		
		case TRACK_CHANGED:
			// TRACK_CHANGED carries a Double scale.
			listener.updateScale(track, (Double)arguments[2]);
			break;
			
		case GLOBALIZATION_CHANGED:
			listener.updateReference(track, (CoordinateTransform)arguments[2]);
			break;
			
		default:
			throw new RuntimeException("unknown event: " + event);
		}
	}
}
