package at.ixdavan.bauinf.plausibility;

import at.ixdavan.bauinf.position.AbstractPositionSource;
import at.ixdavan.bauinf.position.PositionListener;
import at.ixdavan.bauinf.position.TrackOwner;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.Vector2D;

import org.apache.log4j.Logger;

public class HeadingCorrection extends AbstractPositionSource implements PositionListener, Cloneable {
	private static final Logger logger = Logger.getLogger(HeadingCorrection.class);
	private String name = "Heading Correction";
	private Vector2D lastRaw = new Vector2D();
	private Vector2D lastCorrected = new Vector2D();
	private HeadingRotation rotation = new HeadingRotation(0);
	private final TrackOwner source;

	@Override
	public Object clone() {
		return copy();
	}

	/**
	 * @param start
	 *            the start position for the correction
	 * @param rotation
	 *            the heading used for the translation; it makes only sense to
	 *            set it to a previously determined correction heading
	 */
	public HeadingCorrection(Vector2D start, double rotation, TrackOwner source) {
		// Copies of start, so the caller's vector is not modified by later updates.
		this.lastRaw = new Vector2D(start);
		this.lastCorrected = new Vector2D(start);
		this.rotation = new HeadingRotation(rotation);
		this.source = source;
		if (source != null) {
			source.setSource(this);
			logger.debug("added " + getId() + " as consumer to " + source.getId());
		}
	}

	public HeadingCorrection(Vector2D start) {
		this(start, 0, null);
	}

	public HeadingCorrection copy() {
		final HeadingCorrection copy = new HeadingCorrection(new Vector2D());
		copy.name = name;
		copy.lastRaw = new Vector2D(lastRaw);
		copy.lastCorrected = new Vector2D(lastCorrected);
		// HeadingRotation is immutable, so sharing it between copies is harmless.
		copy.rotation = rotation;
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
		if (source != null)
			source.unregisterTrack(this);
	}

	@Override
	public void onPosition(TrackOwner sender, final TimestampedPosition position) {
		publish(correct(position, null));
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Rotates the specified position by the heading correction of the {@link HeadingCorrection}
	 * 
	 * @param out
	 *            a position object where the result will be stored; can be null
	 * @return the filled out object, or a new object if none was provided
	 */
	public TimestampedPosition correct(TimestampedPosition p, TimestampedPosition out) {
		if (out == null)
			out = new TimestampedPosition();
		out.copyFrom(p);

		// Skipped only while there is no rotation and no accumulated drift between raw and
		// corrected points.
		if ((rotation.angle != 0) || !lastRaw.equals(lastCorrected)) {
			// The rotation acts on the step since the last raw point and is added to the last
			// corrected point, so a heading change bends the path from that point on instead of
			// rotating the whole track. Example: 90 degrees, step (1,0) from (0,0), previous
			// corrected (5,5): result (5,6) or (5,4) depending on the rotation direction.
			final Vector2D pos = p.toVector2D().subtract(lastRaw);
			final Vector2D rotated = rotation.rotationMatrix.transformPoint(pos, pos);
			rotated.add(lastCorrected);
			out.setXY(rotated.x, rotated.y);
		}
		// Both anchors are updated on every call, so the result depends on the order in which
		// positions are corrected.
		lastRaw.set(p.x, p.y);
		lastCorrected.set(out.x, out.y);

		return out;
	}

	/**
	 * @param heading
	 *            new correction heading
	 */
	public void setHeading(double heading) {
		rotation = new HeadingRotation(heading);
	}

	/**
	 * @return the current correction heading in degrees
	 */
	public double getHeading() {
		return rotation.angle;
	}
}
