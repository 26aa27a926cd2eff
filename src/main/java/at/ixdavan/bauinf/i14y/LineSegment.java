/*
 * Lists what callers need from a straight segment: raw endpoint coordinates, endpoint vectors,
 * length, point distance and an intersection test. Line is the implementation shown here.
 */
package at.ixdavan.bauinf.i14y;

import at.ixdavan.bauinf.utils.Vector2D;

/**
 * A straight 2D segment between a start and an end point.
 */
public interface LineSegment {

	double getX1();

	double getY1();

	double getX2();

	double getY2();

	/** @return a copy of the start point */
	Vector2D getStart();

	/** @return a copy of the end point */
	Vector2D getEnd();

	double length();

	/** @return the shortest distance of the point [x, y] to this segment */
	double distanceTo(double x, double y);

	/** @return true if this segment and the segment [x1, y1]-[x2, y2] share a point */
	boolean intersects(double x1, double y1, double x2, double y2);
}
