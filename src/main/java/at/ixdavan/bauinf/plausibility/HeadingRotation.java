/*
 * Pairs a heading in degrees with its rotation matrix, built once; a zero heading reuses the
 * identity matrix instead of computing a rotation.
 */
package at.ixdavan.bauinf.plausibility;

import at.ixdavan.bauinf.utils.GeometryUtils;
import at.ixdavan.bauinf.utils.Matrix3x3;

class HeadingRotation {
	public final double angle; // in degrees
	public final Matrix3x3 rotationMatrix;

	public HeadingRotation(final double rotation) {
		angle = rotation;
		rotationMatrix = (rotation == 0) ? Matrix3x3.IDENTITY : Matrix3x3.rotation(GeometryUtils
				.toRadians(rotation), 0, 0);
	}
}
