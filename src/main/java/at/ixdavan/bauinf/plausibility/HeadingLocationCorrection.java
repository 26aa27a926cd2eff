package at.ixdavan.bauinf.plausibility;

import at.ixdavan.bauinf.position.AbstractPositionSource;
import at.ixdavan.bauinf.position.PositionObserver;
import at.ixdavan.bauinf.position.TrackOwner;
import at.ixdavan.bauinf.position.TransformationChangeListener;
import at.ixdavan.bauinf.position.PositionHandler;
import at.ixdavan.bauinf.position.PositionProvider;
import at.ixdavan.bauinf.position.PositionSourceManager;
import at.ixdavan.bauinf.position.TransformationChangeListener.ChangeCause;
import at.ixdavan.bauinf.position.TransformationChangeSource;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.ApplicationState;
import at.ixdavan.bauinf.utils.Vector3D;

import java.util.UUID;

/**
 * combines {@link HeadingCorrection} with a {@link LocationCorrection}.
 */
public class HeadingLocationCorrection extends AbstractPositionSource implements TransformationChangeSource, PositionObserver, PositionHandler, Cloneable {
	private HeadingCorrection correction;
	private TransformationChangeListener changeListener;
	private double fallbackHeading = 0;
	private String name = "Heading and Location Correction";
	private final ChangeCause cause;
	/**
	 * Used only as a calculator, never registered with a track owner.
	 */
	private final LocationCorrection location = new LocationCorrection(null);
	
	@Override
	public Object clone() {
		return copy();
	}

	/**
	 * @param cause
	 *            the cause to be reported by this correction
	 * @param mapper
	 *            if not null, this correction is registered with it
	 * @param deviceId
	 *            the device whose positions are corrected; if null, the main
	 *            device id from the application state will be used
	 */
	public HeadingLocationCorrection(ChangeCause cause, TrackOwner mapper, UUID deviceId) {
		// Falls back to the application's device id when none is given.
		super(deviceId != null ? deviceId : ApplicationState.getDeviceId());
		this.cause = cause;
		if (mapper != null) {
			// Registration happens in the constructor, before the subclass fields are set.
			mapper.setSource(this);
		}
	}

	public HeadingLocationCorrection(ChangeCause cause) {
		this(cause, null);
	}

	public HeadingLocationCorrection(ChangeCause cause, UUID deviceId) {
		this(cause, null, deviceId);
	}

	/**
	 * @return a deep-copy of this object; NOTE: it is not registered with any
	 *         track owner
	 */
	public HeadingLocationCorrection copy() {
		// The copy gets the default device id, not this object's.
		final HeadingLocationCorrection copy = new HeadingLocationCorrection(cause, null);
		copy.location.setOffset(location.getOffset());
		// The heading correction state, including its last raw and corrected points, is copied so
		// both objects continue independently.
		copy.correction = (correction == null) ? null : correction.copy();
		copy.fallbackHeading = fallbackHeading;
		copy.name = name;
		return copy;
	}

	/**
	 * publishes the position without applying any correction
	 */
	public void publishUncorrected(TimestampedPosition p) {
		publish(p);
	}

	/**
	 * @return the current position correction
	 */
	public Vector3D getOffset() {
		return location.getOffset();
	}

	/**
	 * Sets an additional translation to be applied to all positions
	 * 
	 * @param correction
	 *            the position offset
	 */
	public void setOffset(Vector3D correction) {
		setOffsetWithCause(correction, cause);
	}

	/**
	 * sets the correction offset, but assigns an alternative cause than the
	 * {@link HeadingLocationCorrection#cause default} at object construction
	 * 
	 * @param correction
	 *            the new offset
	 * @param cause
	 *            an alternative cause
	 */
	protected void setOffsetWithCause(Vector3D correction, ChangeCause cause) {
		// The old offset is read before the change so the listener gets both values; a zero offset
		// reads as a new zero vector.
		final Vector3D old = location.getOffset();
		location.setOffset(correction);
		fireOffsetChanged(old, cause);
	}

	/**
	 * Sets the position offset from a pair of positions, see
	 * {@link LocationCorrection#setOffsetFrom(Vector3D, Vector3D)}
	 * 
	 * @param toCorrect
	 *            the position that should now be corrected to reference
	 * @param reference
	 *            the correct corresponding position
	 */
	public void setOffsetFrom(final Vector3D toCorrect, final Vector3D reference) {
		final Vector3D old = location.getOffset();
		location.setOffsetFrom(toCorrect, reference);
		fireOffsetChanged(old, cause);
	}

	/**
	 * Changes the position offset by the difference of a pair of positions, see
	 * {@link LocationCorrection#shiftOffset(Vector3D, Vector3D)}
	 * 
	 * @param toCorrect
	 *            the position that should now be corrected to reference
	 * @param reference
	 *            the correct corresponding position
	 */
	public void shiftOffset(final Vector3D toCorrect, final Vector3D reference) {
		final Vector3D old = location.getOffset();
		location.shiftOffset(toCorrect, reference);
		fireOffsetChanged(old, cause);
	}

	/**
	 * The event is fired even if the offset did not actually change.
	 */
	private void fireOffsetChanged(Vector3D old, ChangeCause cause) {
		if (changeListener != null)
			changeListener.onVectorChange(this, cause, old, location.getOffset());
	}

	/**
	 * @return the current heading correction
	 */
	public double getHeadingCorrection() {
		return (correction == null) ? 0. : correction.getHeading();
	}

	/**
	 * sets the current heading correction
	 */
	public void setHeading(double heading) {
		setHeadingWithCause(heading, cause);
	}

	/**
	 * sets the correction heading, but assigns an alternative cause than the
	 * {@link HeadingLocationCorrection#cause default} at object construction
	 * 
	 * @param heading
	 *            the new correction heading
	 * @param cause
	 *            the alternative cause
	 */
	protected void setHeadingWithCause(double heading, ChangeCause cause) {
		// Until the first position arrives there is no HeadingCorrection, so the heading is kept
		// in fallbackHeading.
		double oldHeading;
		if (correction == null) {
			oldHeading = fallbackHeading;
			fallbackHeading = heading;
		} else {
			oldHeading = correction.getHeading();
			correction.setHeading(heading);
		}
		// Listeners are told only when the heading really changes.
		if ((changeListener != null) && (oldHeading != heading))
			changeListener.onScalarChange(this, cause, oldHeading, heading);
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
		// Disposes the published track; unlike the other corrections it does not unregister from
		// any source.
		getTrack().dispose();
	}

	@Override
	public void onPosition(TrackOwner sender, final TimestampedPosition position) {
		publish(applyGlobalization(position, null));
	}

	@Override
	public void registerListener(TransformationChangeListener listener) {
		// Only one listener is kept; registering another replaces it.
		this.changeListener = listener;
	}

	/**
	 * Applies the heading correction and then the location offset to the
	 * specified position.
	 * 
	 * @param out
	 *            set, to avoid allocations. Only the allocated object is used,
	 *            not its values. A new output will be allocated if null
	 * @return the corrected position
	 */
	public TimestampedPosition applyGlobalization(TimestampedPosition p, TimestampedPosition out) {
		if (out == null)
			out = new TimestampedPosition();
		out.copyFrom(p);
		
		if (correction == null) {
			// Created lazily from the first position, so the rotation pivots around where tracking
			// began.
			correction = new HeadingCorrection(p.toVector2D(), fallbackHeading, null);
		}
		// Reads the original p, not out, so the heading correction sees raw coordinates.
		correction.correct(p, out);
		
		// The offset is applied after the rotation, so it is never rotated.
		location.correct(out, out);
		return out;
	}
	
	/**
	 * A new position provider starts a new track, so the heading correction is created again from
	 * its first position; the heading itself is kept.
	 */
	@Override
	public void handle(PositionSourceManager manager, PositionProvider newSource) {
		if (correction != null) {
			fallbackHeading = correction.getHeading();
			correction = null;
		}
	}

	public void setName(String name) {
		this.name = name;
	}
}
