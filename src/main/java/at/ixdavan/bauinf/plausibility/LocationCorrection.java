/*
 * Position filter that adds a stored 3D offset to each received position and publishes the result.
 * When built with a track owner, it registers as that owner's source and unregisters on stop. A
 * zero offset is stored as null, so correct copies positions unchanged and getOffset returns a
 * fresh zero vector.
 */
package at.ixdavan.bauinf.plausibility;

import at.ixdavan.bauinf.position.AbstractPositionSource;
import at.ixdavan.bauinf.position.PositionListener;
import at.ixdavan.bauinf.position.TrackOwner;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.Vector3D;

import org.apache.log4j.Logger;

/**
 * adds an offset vector to a {@link TimestampedPosition}
 */
public class LocationCorrection extends AbstractPositionSource implements PositionListener {
	private static final Logger logger = Logger.getLogger(LocationCorrection.class);
	private Vector3D offset = null;
	private String name = "Location Correction";
	private final TrackOwner source;

	@Override
	public Object clone() {
		return copy();
	}

	public LocationCorrection(TrackOwner source) {
		this.source = source;
		if (source != null) {
			source.setSource(this);
			logger.debug("added " + getId() + " as consumer to " + source.getId());
		}
	}

	public LocationCorrection copy() {
		final LocationCorrection copy = new LocationCorrection(null);
		// The offset vector is copied so that the copy and the original can change independently;
		// the copy is not registered with any track owner.
		copy.offset = (offset == null) ? null : new Vector3D(offset);
		copy.name = name;
		return copy;
	}

	@Override
	public String getName() {
		return getId();
	}

	@Override
	public String getId() {
		return name;
	}

	@Override
	public void stop() {
		if (source != null) {
			source.unregisterTrack(this);
		}
	}

	@Override
	public void onPosition(TrackOwner sender, final TimestampedPosition position) {
		publish(correct(position, null));
	}

	public Vector3D getOffset() {
		// Returns a new zero vector when no offset is set, so callers never receive null.
		return (offset != null) ? offset : new Vector3D();
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOffset(Vector3D offset) {
		// Requires a non-null vector, and stores a copy so later changes to the caller's vector
		// have no effect here.
		if ((offset.x == 0) && (offset.y == 0) && (offset.z == 0))
			this.offset = null;
		else
			this.offset = new Vector3D(offset);
	}

	public void setOffsetFrom(final Vector3D correctedPosition, final Vector3D rawPosition) {
		setOffset(correctedPosition.minus(rawPosition));
	}

	public void shiftOffset(final Vector3D previousCorrection, final Vector3D rawPosition) {
		// Adds the new difference to the current offset: with an offset of (1,0,0),
		// previousCorrection (5,5,0) and raw (3,5,0), the difference is (2,0,0) and the stored
		// offset becomes (3,0,0).
		setOffset(previousCorrection.minus(rawPosition).add(getOffset()));
	}

	/**
	 * adds the position offset to the specified position
	 * 
	 * @param out
	 *            a position object where the result will be stored; can be null
	 * @return the filled out object, or a new object if none was provided
	 */
	public TimestampedPosition correct(TimestampedPosition p, TimestampedPosition out) {
		if (out == null)
			out = new TimestampedPosition();
		out.copyFrom(p);
		if (offset != null)
			out.add(offset);
		return out;
	}
}
