/*
 * Works out where two 2D segments meet, entirely in the constructor; every getter afterwards only
 * reads the stored results. For segments that are not parallel it solves p + t*r = q + u*s with
 * cross products, snaps both fractions and takes the point from an exact end point where it can.
 * For parallel segments it checks whether they lie on one line and, if so, projects the second
 * onto the first as an interval of fractions, which the overlap queries clip to [0, 1]. A
 * zero-length segment is treated as parallel, never collinear, so it yields neither a point nor an
 * overlap.
 */
package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.i14y.Line;
import at.ixdavan.bauinf.i14y.LineSegment;
import at.ixdavan.bauinf.i14y.LineSegments;

/**
 * Intersection of a first segment p + t*r (t in [0, 1]) with a second segment q + u*s (u in [0, 1]).
 * Fractions within the tolerance of 0 or 1 are snapped to exactly 0 or 1, and the point is then
 * exactly the end point of that segment.
 */
public class LineIntersection {
	/** default tolerance for parallelism (sine of the angle) and distances */
	public static final double DEFAULT_EPSILON = 1e-12;

	private final LineSegment first;
	private final LineSegment second;
	/**
	 * False when either segment has zero length; parallel is then true and collinear false.
	 */
	private final boolean valid;
	private final boolean parallel;
	private final boolean collinear;
	private final double epsilon;
	/** fraction along the first segment; NaN if parallel */
	private double fraction = Double.NaN;
	/** fraction along the second segment; NaN if parallel */
	private double secondFraction = Double.NaN;
	/**
	 * Stays null for parallel or collinear segments.
	 */
	private Vector2D point;
	/** extent of the second segment as fractions of the first one, if collinear */
	private double overlapStart = Double.NaN;
	/**
	 * Never less than overlapStart once set; both may lie outside [0, 1] when the second segment
	 * reaches past the first.
	 */
	private double overlapEnd = Double.NaN;

	public LineIntersection(LineSegment first, LineSegment second) {
		this(first, second, DEFAULT_EPSILON, DEFAULT_EPSILON);
	}

	/**
	 * @param maxSin segments whose angle has a sine up to this value count as parallel
	 * @param epsilon tolerance for fractions and for the distance of collinear segments
	 */
	public LineIntersection(LineSegment first, LineSegment second, double maxSin, double epsilon) {
		this.first = first;
		this.second = second;
		this.epsilon = epsilon;
		Vector2D p = first.getStart();
		// With r as the direction, t = 1 lands exactly on the end of the first segment.
		Vector2D r = first.getEnd().minus(p);
		Vector2D q = second.getStart();
		Vector2D s = second.getEnd().minus(q);
		double lr = r.length();
		double ls = s.length();
		valid = lr > 0 && ls > 0;
		Vector2D qp = q.minus(p);
		// The cross product equals lr * ls * sin(angle), so comparing it against maxSin * lr * ls
		// tests the sine independently of the lengths. Example: r = (2, 0), s = (0, 3) gives 6
		// against 6 * maxSin, so not parallel.
		double denom = r.cross(s);
		// Zero-length segments take this branch first, so nothing below ever divides by a zero
		// length.
		if (!valid || Math.abs(denom) <= maxSin * lr * ls) {
			parallel = true;
			// The cross product divided by lr is the distance of q from the first segment's line.
			// Example: p = (0, 0), r = (2, 0), q = (1, 1e-13) gives 2e-13 / 2 = 1e-13, within the
			// default epsilon.
			collinear = valid && Math.abs(qp.cross(r)) / lr <= epsilon;
			if (collinear) {
				// Both end points of the second segment are projected onto r; min and max keep the
				// interval ordered when the second points the other way. Example: first
				// (0,0)-(2,0), second (3,0)-(1,0) gives t0 = 1.5, t1 = 0.5, so 0.5..1.5.
				double t0 = qp.dot(r) / (lr * lr);
				double t1 = second.getEnd().minus(p).dot(r) / (lr * lr);
				overlapStart = Math.min(t0, t1);
				overlapEnd = Math.max(t0, t1);
			}
		} else {
			parallel = false;
			collinear = false;
			// Example: first (0,0)-(2,0), second (1,-1)-(1,1): r = (2,0), s = (0,2), qp = (1,-1),
			// denom = 4, qp x s = 2 and qp x r = 2, so t = u = 0.5 and the point is (1, 0).
			fraction = snap(qp.cross(s) / denom);
			secondFraction = snap(qp.cross(r) / denom);
			// An end point is taken as it is rather than recomputed, so a shared end point
			// compares equal to the segment's own; the first segment's fractions are checked
			// before the second's.
			if (fraction == 0) {
				point = first.getStart();
			} else if (fraction == 1) {
				point = first.getEnd();
			} else if (secondFraction == 0) {
				point = second.getStart();
			} else if (secondFraction == 1) {
				point = second.getEnd();
			} else {
				point = p.plus(r.scaled(fraction));
			}
		}
	}

	/**
	 * Only values within epsilon of 0 or 1 change; with 1e-12, 1 + 5e-13 becomes exactly 1, while
	 * -0.3 or 1.7 stay as they are.
	 */
	private double snap(double f) {
		if (Math.abs(f) <= epsilon) {
			return 0;
		}
		if (Math.abs(f - 1) <= epsilon) {
			return 1;
		}
		return f;
	}

	private boolean within(double f) {
		// NaN fails both comparisons, so the fractions of parallel segments never count as within.
		return f >= -epsilon && f <= 1 + epsilon;
	}

	/** @return true if both segments have a length */
	public boolean isValid() {
		return valid;
	}

	public boolean isParallel() {
		return parallel;
	}

	public boolean isCollinear() {
		return collinear;
	}

	/**
	 * @return true if the segments share a point: the crossing lies on both, or collinear segments
	 *         overlap along a part of positive length
	 */
	public boolean intersects() {
		return parallel ? hasOverlap() : isOnBothSegments();
	}

	/** @return true if the crossing point of the lines lies on both segments */
	public boolean isOnBothSegments() {
		return !parallel && within(fraction) && within(secondFraction);
	}

	/** @return the crossing point of both lines, <code>null</code> if they are parallel */
	public Vector2D getPoint() {
		return point == null ? null : new Vector2D(point);
	}

	/** @return the position of the crossing along the first segment (0 at its start, 1 at its end) */
	public double getFraction() {
		return fraction;
	}

	public double getSecondFraction() {
		return secondFraction;
	}

	public boolean isAtFirstEndpoint() {
		// Exact comparison works because snap stores exactly 0 or 1; NaN compares false.
		return !parallel && (fraction == 0 || fraction == 1);
	}

	public boolean isAtSecondEndpoint() {
		return !parallel && (secondFraction == 0 || secondFraction == 1);
	}

	/** @return true if the crossing lies at an end point of either segment */
	public boolean isEndpointHit() {
		return isAtFirstEndpoint() || isAtSecondEndpoint();
	}

	/** @return true if the crossing lies at a vertex (an end point) of the second segment */
	public boolean isVertexHit() {
		return isOnBothSegments() && isAtSecondEndpoint();
	}

	/** @return true if the crossing is an end point of both segments */
	public boolean isAtSharedEndpoint() {
		return isAtFirstEndpoint() && isAtSecondEndpoint();
	}

	/** @return true if the segments lie on one line */
	public boolean isOverlap() {
		return collinear;
	}

	/** @return start of the second segment's extent as a fraction of the first segment */
	public double getOverlapStart() {
		return overlapStart;
	}

	/** @return end of the second segment's extent as a fraction of the first segment */
	public double getOverlapEnd() {
		return overlapEnd;
	}

	/** @return true if collinear segments overlap along a part of positive length */
	public boolean isOverlapOnSegment() {
		// The second's extent is clipped to the first segment and must keep a length above
		// epsilon. Example: 0.5..1.5 gives 1 - 0.5 = 0.5, true; 1..3 gives 1 - 1 = 0, so touching
		// end to end is false.
		return collinear && Math.min(1, overlapEnd) - Math.max(0, overlapStart) > epsilon;
	}

	public boolean hasOverlap() {
		return isOverlapOnSegment();
	}

	/** @return the common part of collinear segments, <code>null</code> if there is none */
	public Line getOverlap() {
		if (!hasOverlap()) {
			return null;
		}
		Vector2D p = first.getStart();
		Vector2D r = first.getEnd().minus(p);
		// Using the clipped fractions keeps the result inside the first segment.
		return LineSegments.create(p.plus(r.scaled(Math.max(0, overlapStart))), p.plus(r.scaled(Math.min(1, overlapEnd))));
	}

	public LineSegment getSecond() {
		return second;
	}

	@Override
	public String toString() {
		return "LineIntersection[" + (parallel ? (collinear ? "overlap " + overlapStart + ".." + overlapEnd : "parallel")
				: point + " t=" + fraction + " u=" + secondFraction) + "]";
	}
}
