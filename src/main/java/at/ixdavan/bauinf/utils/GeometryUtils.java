/*
 * Planar and spatial geometry helpers, most of which delegate to a few basic ones: Euclidean
 * distance, atan2 directions, normalizeAngle for the (-180, 180] range, and PlanarGeometry's
 * projection fraction. The correction and rotation methods take the angle in degrees between two
 * directions, normalize it and return radians. The segment helpers clamp the projection fraction
 * so that results stay on the segment.
 */
package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.i14y.LineSegment;
import at.ixdavan.bauinf.i14y.PlanarGeometry;

/**
 * Static distance, angle and projection helpers. Angles between lines and vectors are in degrees
 * unless a method says radians.
 */
public final class GeometryUtils {

	private GeometryUtils() {
	}

	public static double distance(double x1, double y1, double x2, double y2) {
		// Math.hypot avoids overflow or underflow of the squared terms for very large or very
		// small coordinates.
		return Math.hypot(x2 - x1, y2 - y1);
	}

	/** Euclidean distance of two coordinate arrays of equal length. */
	public static double distance(double[] a, double[] b) {
		double sum = 0;
		// The loop runs over a's length, so b must be at least as long; extra entries of b are
		// ignored.
		for (int i = 0; i < a.length; i++) {
			double d = b[i] - a[i];
			sum += d * d;
		}
		return Math.sqrt(sum);
	}

	public static double distanceBetween(double x1, double y1, double x2, double y2) {
		return distance(x1, y1, x2, y2);
	}

	public static double planarDistance(double x1, double y1, double x2, double y2) {
		return distance(x1, y1, x2, y2);
	}

	public static double spatialDistance(double x1, double y1, double z1, double x2, double y2, double z2) {
		double dx = x2 - x1, dy = y2 - y1, dz = z2 - z1;
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	/**
	 * @param polyline x, y pairs of the polyline vertices
	 * @return the shortest distance of [x, y] to any segment of the polyline; with a single
	 *         vertex the distance to it, without vertices positive infinity
	 */
	public static double distanceToPolyline(double[] polyline, double x, double y) {
		// Fewer than two values cannot hold a vertex.
		if (polyline.length < 2) {
			return Double.POSITIVE_INFINITY;
		}
		// Two or three values hold exactly one vertex; a trailing odd value is ignored.
		if (polyline.length < 4) {
			return distance(polyline[0], polyline[1], x, y);
		}
		double result = Double.POSITIVE_INFINITY;
		// Steps two values per vertex and measures the segment to the next vertex, so six values
		// give two segments. A trailing odd value is never read.
		for (int i = 0; i + 3 < polyline.length; i += 2) {
			result = Math.min(result, PlanarGeometry.distanceToSegment(
					polyline[i], polyline[i + 1], polyline[i + 2], polyline[i + 3], x, y));
		}
		return result;
	}

	/** @return the direction angle (radians, as atan2) of the vector from [x, y] to [bx, by] */
	public static double angleBetween(double x, double y, double bx, double by) {
		// atan2 takes y first and returns a result in (-pi, pi]; for example, from (0, 0) to (0,
		// 1) it gives pi/2.
		return Math.atan2(by - y, bx - x);
	}

	/**
	 * @return the angle in degrees by which the direction a1->a2 must turn (counter-clockwise
	 *         positive) to reach the direction b1->b2
	 */
	public static double angleBetween(Vector2D a1, Vector2D a2, Vector2D b1, Vector2D b2) {
		double a = Math.atan2(a2.y - a1.y, a2.x - a1.x);
		double b = Math.atan2(b2.y - b1.y, b2.x - b1.x);
		// The raw difference can fall outside (-180, 180]: a at 170° and b at -170° gives -340,
		// which normalizeAngle turns into 20.
		return Math.toDegrees(b - a);
	}

	/** @return the angle in degrees from the direction of line a to the direction of line b */
	public static double angleBetween(LineSegment a, LineSegment b) {
		return angleBetween(a.getStart(), a.getEnd(), b.getStart(), b.getEnd());
	}

	/** @return the angle in degrees from the direction of the line to the direction anchor->target */
	public static double angleBetweenPoints(LineSegment line, Vector2D anchor, Vector2D target) {
		return angleBetween(line.getStart(), line.getEnd(), anchor, target);
	}

	/** @return the angle in degrees brought into the range (-180, 180] */
	public static double normalizeAngle(double degrees) {
		// Java's % keeps the sign of the dividend, so the remainder lies in (-360, 360) and a
		// single correction by 360 suffices. For example, -190 becomes 170 and 540 becomes 180.
		double result = degrees % 360.0;
		if (result > 180.0) {
			result -= 360.0;
		} else if (result <= -180.0) {
			result += 360.0;
		}
		return result;
	}

	public static double toRadians(double degrees) {
		return Math.toRadians(degrees);
	}

	/** @return radians as degrees */
	public static double toAngle(double radians) {
		return Math.toDegrees(radians);
	}

	/** @return a rotation in radians as a heading in degrees within (-180, 180] */
	public static double toHeading(double radians) {
		return normalizeAngle(Math.toDegrees(radians));
	}

	/**
	 * @return the rotation in radians (counter-clockwise positive, within (-pi, pi]) that turns the
	 *         measured direction measuredStart->measuredEnd onto the expected direction start->end
	 */
	public static double computeCorrection(Vector2D measuredStart, Vector2D measuredEnd, Vector2D start, Vector2D end) {
		// A measured direction along +x and an expected direction along +y give 90°, which is
		// returned as pi/2.
		return Math.toRadians(normalizeAngle(angleBetween(measuredStart, measuredEnd, start, end)));
	}

	/**
	 * Rotation between two pairs of corresponding points: pair A (targetA, sourceA) and pair B
	 * (targetB, sourceB).
	 *
	 * @return the rotation in radians (within (-pi, pi]) that turns the direction sourceB->sourceA
	 *         onto the direction targetB->targetA
	 */
	public static double computeRotation(Vector3D targetA, Vector3D sourceA, Vector3D targetB, Vector3D sourceB) {
		// Only x and y are used, and both directions run from the B points to the A points.
		return Math.toRadians(normalizeAngle(angleBetween(
				sourceB.toVector2D(), sourceA.toVector2D(), targetB.toVector2D(), targetA.toVector2D())));
	}

	/** @return the slope dy/dx of the line from a to b (infinite for vertical lines) */
	public static double slope(Vector2D a, Vector2D b) {
		// Equal x values give ±infinity, and coinciding points give NaN.
		return (b.y - a.y) / (b.x - a.x);
	}

	/** @return the point of the segment that lies nearest to p */
	public static Vector2D closestPoint(LineSegment segment, Vector2D p) {
		Vector2D a = segment.getStart();
		Vector2D b = segment.getEnd();
		// The fraction along a->b is clamped to [0, 1], so a point beyond an end maps to that end;
		// a fraction of 1.4 yields b.
		double t = Math.max(0, Math.min(1, PlanarGeometry.projectionFraction(a.x, a.y, b.x, b.y, p.x, p.y)));
		return new Vector2D(a.x + t * (b.x - a.x), a.y + t * (b.y - a.y));
	}

	/** @return the orthogonal projection of p on the segment a-b (its nearest end if it falls outside) */
	public static Vector2D projectPoint(Vector2D a, Vector2D b, Vector2D p) {
		// Uses the same clamped projection as closestPoint, with the end points passed directly.
		double t = Math.max(0, Math.min(1, PlanarGeometry.projectionFraction(a.x, a.y, b.x, b.y, p.x, p.y)));
		return new Vector2D(a.x + t * (b.x - a.x), a.y + t * (b.y - a.y));
	}
}
