package at.ixdavan.bauinf.model.ips;

import at.ixdavan.bauinf.utils.UtmCoordinate;
import at.ixdavan.bauinf.utils.Vector3D;

import java.util.Arrays;

/**
 * This class is a simple container class for control point data; a control point marks a pair of corresponding points
 * in local and global coordinates. it provides convenience methods for accessing the each coordinate.
 */
public class ControlPoint {
	public static final int AXIS_X = 0;
	public static final int AXIS_Y = 1;
	public static final int AXIS_Z = 2;

	/** the local coordinates */
	public final double[] localCoords;
	/** the global coordinates */
	public final double[] globalCoords;

	/** the geo coordinates of the reference position */
	public final UtmCoordinate geoPosition;

	private final boolean reference;

	/**
	 * creates a new control point/ reference point from the specified coordinates and geo position.
	 * @param localCoordinate
	 * @param geoCoordinate
	 * @param reference
	 */
	public ControlPoint(Vector3D localCoordinate, UtmCoordinate geoCoordinate, boolean reference) {

		// Altitude is needed because the global coordinate array always has three values.
		if (!geoCoordinate.hasAltitude()) {
			throw new IllegalArgumentException("Altitude must be set");
		}
		this.localCoords = localCoordinate.toArray();
		this.globalCoords = new double[] { geoCoordinate.getEasting(), geoCoordinate.getNorthing(),
				geoCoordinate.getAltitude() };
		// The UtmCoordinate is stored by reference, not copied; getGeoCopy exists because it is
		// mutable.
		this.geoPosition = geoCoordinate;
		this.reference = reference;
	}

	public boolean isReference() {
		return reference;
	}

	/**
	 * creates a new vector object representing the local coordinate values of this position. note that this object is
	 * not cached so every call of this method will generate a new vector.
	 * @return
	 */
	public Vector3D getLocalVector() {
		return new Vector3D(this.localCoords);
	}

	/**
	 * utility that provides a copy of the internal geo coordinate. since {@link UtmCoordinate} is a mutable object we
	 * create a copy to avoid changes to the coordinate by the caller.
	 * 
	 * @return always a copy of the internal geoPosition
	 */
	public UtmCoordinate getGeoCopy() {
		return new UtmCoordinate(this.geoPosition);
	}

	@Override
	public String toString() {
		return "(" + this.localCoords[AXIS_X] + ", " + this.localCoords[AXIS_Y] + ", " + this.localCoords[AXIS_Z]
				+ ") -> (" + this.globalCoords[AXIS_X] + ", " + this.globalCoords[AXIS_Y] + ", "
				+ this.globalCoords[AXIS_Z] + ")";
	}

	@Override
	public boolean equals(Object other) {
		boolean result = false;
		if (other instanceof ControlPoint) {
			final ControlPoint o = (ControlPoint)other;
			// Compares reference, geoPosition and localCoords but not globalCoords. hashCode uses
			// reference and localCoords only.
			result = o.reference == this.reference && o.geoPosition.equals(geoPosition)
					&& Arrays.equals(o.localCoords, this.localCoords);
		}
		return result;
	}

	@Override
	public int hashCode() {
		return 31 * Arrays.hashCode(this.localCoords) + (this.reference ? 1231 : 1237);
	}

}
