package at.ixdavan.bauinf.plausibility;

import at.ixdavan.bauinf.model.cafmBased.BuildingModel;
import at.ixdavan.bauinf.model.cafmBased.Room;
import at.ixdavan.bauinf.position.PositionTrack;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.ApplicationState;
import at.ixdavan.bauinf.utils.Vector2D;
import at.ixdavan.bauinf.utils.Vector3D;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class LocationHelper {
	private static final Logger logger = Logger.getLogger(LocationHelper.class);
	
	/**
	 * @return the last timestamped position of the current user (if available)
	 */
	public static final TimestampedPosition getCurrentPosition() {
		// Null when the current device has no track yet.
		final PositionTrack track = ApplicationState.getPositionProvider().findTrack(ApplicationState.getDeviceId());
		return track != null ? track.getLastPosition() : null;
	}
	
	/**
	 * @return a sequence of recent timestamped positions of the current user in reverse-chronological order (if any available)
	 */
	public static List<TimestampedPosition> getRecentPositions() {
		List<TimestampedPosition> recentPositions = null;
		final PositionTrack track = ApplicationState.getPositionProvider().findTrack(ApplicationState.getDeviceId());
		if (track != null) {
			recentPositions = track.getPositions();
			// Reverses the list returned by the track in place, so it may reorder the track's own
			// data unless getPositions returns a copy.
			Collections.reverse(recentPositions);
		}
		return recentPositions;
	}

	/**
	 * @param restriction The position is set to the 2D center of 
	 * 			the room at which the last position is located. If the current position
	 * 			does not lie within a room, the position is not changed.
	 */
	public static void repositionToRoomCentre(BuildingModel building, PlausibilityCheck restriction) {
		// getCurrentPosition can be null when there is no track; findRoom is called with it
		// anyway.
		final Room r = findRoom(building, getCurrentPosition());
		if (r != null) {
			final Vector2D c = r.getCentre();
			restriction.setPosition2D(c.x, c.y);
			logger.debug("repositioning to the centre of room " + r.getName());
		} else {
			logger.warn("user is not inside a room (door frame?) and hence cannot be repositioned to the room center");
		}
	}

	/**
	 * @param minDistance
	 *            minimum distance we want to walk from start
	 */
	public static void walkBack(PlausibilityCheck restriction, int minDistance) {
		List<TimestampedPosition> recentPositions = getRecentPositions();
		
		// At least two positions are needed to step back along a segment.
		if (recentPositions != null && recentPositions.size() > 1) {
			final TimestampedPosition start = recentPositions.get(0);
			TimestampedPosition previous = start;
			TimestampedPosition current = start;
			double distanceFromStart = 0.;
			// Starts from the newest position and accumulates distance along the path until
			// minDistance is reached or positions run out.
			for (Iterator<TimestampedPosition> iter = recentPositions.iterator(); iter.hasNext() && distanceFromStart < minDistance;) {
				final TimestampedPosition next = iter.next();
				distanceFromStart += current.planarDistanceTo(next);
				previous = current;
				current = next;
			}
			// Distance still to go beyond the previous point, measured straight from the start.
			// Example: minDistance 5, previous at 3 m from start, segment 4 m long: ratio 0.5,
			// halfway along the segment.
			final double distanceFromPrevious = minDistance - start.planarDistanceTo(previous);
			// If the last two points coincide the ratio is zero and the previous point is used.
			final double segmentLength = previous.planarDistanceTo(current);
			final double ratio = segmentLength > 0. ? distanceFromPrevious / segmentLength : 0.;
			final Vector3D offset = current.minus(previous).scale(ratio).add(previous);
			restriction.setPosition2D(offset.x, offset.y);
			
			logger.debug("walked back " + minDistance + "m, line of sight: " + start.planarDistanceTo(offset) + "m");
		}
	}

	/**
	 * search for a {@link Room} that is hit by this position
	 * 
	 * @param position
	 *            current location
	 * @return the room the user is in, null if no rooms are found at the user's current
	 *         location
	 */
	private static final Room findRoom(final BuildingModel bop, final Vector3D position) {
		// detect what room the user is inside of
		return bop.getRoomAt(position, 1.0);
	}
}
