/*
 * A Vector3D point with a time value and an optional global UTM coordinate, which must have an
 * altitude whenever one is set; without one, the global getters return NaN.
 */
package at.ixdavan.bauinf.sensor;

import at.ixdavan.bauinf.utils.ConfigRegistry;
import at.ixdavan.bauinf.utils.UtmCoordinate;
import at.ixdavan.bauinf.utils.Vector3D;

public class TimestampedPosition extends Vector3D {

	public double timestamp;
	private UtmCoordinate global = null;

	public TimestampedPosition() {
	}

	public TimestampedPosition(final double timestamp, final double x, final double y, final double z) {
		this.timestamp = timestamp;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public TimestampedPosition(final double timestamp, final double x, final double y, final double z,
			final UtmCoordinate global) {
		this.timestamp = timestamp;
		this.x = x;
		this.y = y;
		this.z = z;
		// Goes through setGlobal so the altitude check applies here too.
		setGlobal(global);
	}

	public TimestampedPosition(TimestampedPosition other) {
		this();
		copyFrom(other);
	}

	public TimestampedPosition(double timestamp, Vector3D vector) {
		this(timestamp, vector.x, vector.y, vector.z);
	}

	public void copyFrom(final TimestampedPosition other) {
		super.set(other);
		timestamp = other.timestamp;
		// The UtmCoordinate reference is shared with other, not copied.
		global = other.global;
	}

	public void setGlobalCoordinates(double latitude, double longitude, double altitude) {
		// setGlobal still rejects the result if it has no altitude.
		setGlobal(new UtmCoordinate(latitude, longitude, altitude));
	}

	public void setGlobal(final UtmCoordinate global) {
		if ((global != null) && !global.hasAltitude()) {
			throw new IllegalArgumentException("global coordinate must have valid altitude");
		}

		this.global = global;
	}

	public UtmCoordinate getGlobal() {
		return this.global;
	}

	public boolean hasGlobal() {
		return global != null;
	}

	public double getGlobalLatitude() {
		return hasGlobal() ? global.getLatitude() : Double.NaN;
	}

	public double getGlobalLongitude() {
		return hasGlobal() ? global.getLongitude() : Double.NaN;
	}

	public double getGlobalAltitude() {
		return hasGlobal() ? global.getAltitude() : Double.NaN;
	}

	@Override
	public String toString() {
		// Prefixes the vector text with the timestamp formatted by the "General" configuration's
		// number format.
		return ConfigRegistry.getConfig("General").getNumberFormat().format(timestamp) + ": " + super.toString();
	}

	public String toVector3DString() {
		return super.toString();
	}

	@Override
	public boolean equals(final Object o) {
		boolean result;

		if (!(result = (o instanceof TimestampedPosition))) {
			// never equal to different type
		} else {
			TimestampedPosition other = (TimestampedPosition) o;
			// Timestamps are compared exactly, and both sides must either have or lack a global
			// coordinate before the coordinates are compared.
			result = super.equals(other) && (timestamp == other.timestamp) && (hasGlobal() == other.hasGlobal());

			if (result && hasGlobal()) {
				result = getGlobal().equals(other.getGlobal());
			}
		}

		return result;
	}

	@Override
	public int hashCode() {
		// The timestamp is truncated, e.g. 12.7 adds 12; equal positions have equal timestamps, so
		// they get equal hashes.
		return ((int) timestamp) + super.hashCode();
	}
}
