/*
 * Holds one pair of tolerances so that every LineIntersection it creates uses the same parallel
 * and distance limits; each call builds a new one, which computes everything at construction.
 */
package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.i14y.LineSegment;

/**
 * Intersects segments with fixed tolerances.
 */
public class SegmentIntersector {
	private final double maxSin;
	private final double epsilon;

	/**
	 * @param maxSin segments whose angle has a sine up to this value count as parallel
	 * @param epsilon tolerance for fractions and distances
	 */
	public SegmentIntersector(double maxSin, double epsilon) {
		this.maxSin = maxSin;
		this.epsilon = epsilon;
	}

	public LineIntersection intersect(LineSegment a, LineSegment b) {
		return new LineIntersection(a, b, maxSin, epsilon);
	}
}
