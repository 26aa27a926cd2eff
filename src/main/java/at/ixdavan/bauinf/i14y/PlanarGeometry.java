/*
 * Static segment math shared by Line and LineSegments: projection onto a segment, clamped
 * point-to-segment distance, and the orientation-based intersection test.
 */
package at.ixdavan.bauinf.i14y;

/**
 * Plain 2D distance and orientation formulas on coordinates.
 */
public final class PlanarGeometry {

	private PlanarGeometry() {
	}

	/**
	 * @return the position of the projection of [px, py] on the line through the segment, as a
	 *         fraction of the segment (0 at the start, 1 at the end); 0 for a segment of zero length
	 */
	public static double projectionFraction(double x1, double y1, double x2, double y2, double px, double py) {
		double dx = x2 - x1;
		double dy = y2 - y1;
		double len2 = dx * dx + dy * dy;
		if (len2 == 0) {
			return 0;
		}
		// Example: segment (0,0)-(10,0) and point (5,3) give (5*10 + 3*0) / 100 = 0.5. Results
		// below 0 or above 1 mean the projection falls outside the segment.
		return ((px - x1) * dx + (py - y1) * dy) / len2;
	}

	/**
	 * @return the shortest distance of the point [px, py] to the segment [x1, y1]-[x2, y2]
	 */
	public static double distanceToSegment(double x1, double y1, double x2, double y2, double px, double py) {
		// Clamping t to [0, 1] picks the nearest end point when the projection falls outside. For
		// example, (15,3) against (0,0)-(10,0) gives t = 1.5, clamped to 1, so the distance is
		// measured to (10,0): hypot(5, 3) ≈ 5.83.
		double t = Math.max(0, Math.min(1, projectionFraction(x1, y1, x2, y2, px, py)));
		double cx = x1 + t * (x2 - x1);
		double cy = y1 + t * (y2 - y1);
		return Math.hypot(px - cx, py - cy);
	}

	/**
	 * @return the cross product of (b - a) and (c - a): positive if c lies left of a->b
	 */
	public static double orientation(double ax, double ay, double bx, double by, double cx, double cy) {
		return (bx - ax) * (cy - ay) - (by - ay) * (cx - ax);
	}

	/**
	 * @return true if the segments [x1, y1]-[x2, y2] and [x3, y3]-[x4, y4] share at least one point
	 */
	public static boolean segmentsIntersect(double x1, double y1, double x2, double y2,
			double x3, double y3, double x4, double y4) {
		double d1 = orientation(x3, y3, x4, y4, x1, y1);
		double d2 = orientation(x3, y3, x4, y4, x2, y2);
		double d3 = orientation(x1, y1, x2, y2, x3, y3);
		double d4 = orientation(x1, y1, x2, y2, x4, y4);
		// A proper crossing means each segment's end points lie strictly on opposite sides of the
		// other. For example, (0,0)-(2,2) and (0,2)-(2,0) give d1 = -4, d2 = 4, d3 = 4 and d4 =
		// -4.
		if (((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0))) {
			return true;
		}
		// Otherwise only touching or collinear overlap remains: an end point with zero orientation
		// shares a point exactly when it lies within the other segment's bounding box. Zero is
		// tested exactly, with no tolerance.
		return (d1 == 0 && onSegment(x3, y3, x4, y4, x1, y1))
				|| (d2 == 0 && onSegment(x3, y3, x4, y4, x2, y2))
				|| (d3 == 0 && onSegment(x1, y1, x2, y2, x3, y3))
				|| (d4 == 0 && onSegment(x1, y1, x2, y2, x4, y4));
	}

	// [px, py] is collinear with the segment; tests whether it lies within its bounds
	private static boolean onSegment(double x1, double y1, double x2, double y2, double px, double py) {
		return px >= Math.min(x1, x2) && px <= Math.max(x1, x2) && py >= Math.min(y1, y2) && py <= Math.max(y1, y2);
	}
}
