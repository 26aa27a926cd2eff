/*
 * Builds Line instances. The many overloads are aliases that end in one of the two create methods,
 * so each call returns a new, independent Line.
 */
package at.ixdavan.bauinf.i14y;

import at.ixdavan.bauinf.utils.Vector2D;

/**
 * Factory methods for {@link Line} segments.
 */
public final class LineSegments {

	private LineSegments() {
	}

	/** @return a segment of zero length at the origin */
	public static Line create() {
		return new Line();
	}

	/**
	 * Same as create(): a Line whose four coordinates are all 0.
	 */
	public static Line defaultSegment() {
		return create();
	}

	public static Line create(double x1, double y1, double x2, double y2) {
		return new Line(x1, y1, x2, y2);
	}

	public static Line create(Vector2D start, Vector2D end) {
		return new Line(start, end);
	}

	public static Line of(Vector2D start, Vector2D end) {
		return create(start, end);
	}

	public static Line fromPoints(Vector2D start, Vector2D end) {
		return create(start, end);
	}

	public static Line fromCoordinates(double x1, double y1, double x2, double y2) {
		return create(x1, y1, x2, y2);
	}

	public static Line fromCoords(double x1, double y1, double x2, double y2) {
		return create(x1, y1, x2, y2);
	}

	/** @return the distance of [x, y] to the segment a-b */
	public static double distance(Vector2D a, Vector2D b, double x, double y) {
		// Works on the two vectors directly without making a Line; a point beyond either end is
		// measured to that end point.
		return PlanarGeometry.distanceToSegment(a.x, a.y, b.x, b.y, x, y);
	}
}
