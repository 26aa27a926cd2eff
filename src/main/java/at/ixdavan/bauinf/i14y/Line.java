/*
 * Stores a segment as four doubles and answers geometry questions by delegating to PlanarGeometry.
 * getStart and getEnd build new Vector2D objects on each call, so changing them never moves the
 * line. The setPoints overloads are final because the constructors call them.
 */
package at.ixdavan.bauinf.i14y;

import at.ixdavan.bauinf.utils.Vector2D;

/**
 * A mutable 2D line segment from [x1, y1] to [x2, y2].
 */
public class Line implements LineSegment, Edge {

	private double x1;
	private double y1;
	private double x2;
	private double y2;

	public Line() {
	}

	public Line(double x1, double y1, double x2, double y2) {
		setPoints(x1, y1, x2, y2);
	}

	public Line(Vector2D start, Vector2D end) {
		setPoints(start, end);
	}

	@Override
	public double getX1() {
		return x1;
	}

	@Override
	public double getY1() {
		return y1;
	}

	@Override
	public double getX2() {
		return x2;
	}

	@Override
	public double getY2() {
		return y2;
	}

	@Override
	public Vector2D getStart() {
		return new Vector2D(x1, y1);
	}

	@Override
	public Vector2D getEnd() {
		return new Vector2D(x2, y2);
	}

	@Override
	public Vector2D getStartPoint() {
		return getStart();
	}

	public final void setPoints(double x1, double y1, double x2, double y2) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}

	public final void setPoints(Vector2D start, Vector2D end) {
		setPoints(start.x, start.y, end.x, end.y);
	}

	public final void set(Vector2D start, Vector2D end) {
		setPoints(start, end);
	}

	/*
	 * Terms of the line's normal: (y1 - y2, x2 - x1) = (-(C + E), B - D), of length getScale().
	 */

	/** @return x of the end point */
	public double getB() {
		return x2;
	}

	/** @return negated y of the start point */
	public double getC() {
		return -y1;
	}

	/** @return x of the start point */
	public double getD() {
		return x1;
	}

	/** @return y of the end point */
	public double getE() {
		return y2;
	}

	/** @return the length of the normal (-(C + E), B - D): the segment length */
	public double getScale() {
		return length();
	}

	/** @return x component of the unit normal (the direction turned by -90 degrees) */
	public double getNormalX() {
		double len = length();
		// Example: for (0,0)-(3,4) the length is 5, so the unit normal is (4/5, -3/5) = (0.8,
		// -0.6). A zero-length segment yields (0, 0) instead of dividing by zero.
		return len == 0 ? 0 : (y2 - y1) / len;
	}

	/** @return y component of the unit normal (the direction turned by -90 degrees) */
	public double getNormalY() {
		double len = length();
		return len == 0 ? 0 : -(x2 - x1) / len;
	}

	@Override
	public double length() {
		// Math.hypot avoids intermediate overflow when the coordinate differences are large.
		return Math.hypot(x2 - x1, y2 - y1);
	}

	@Override
	public double distanceTo(double x, double y) {
		return PlanarGeometry.distanceToSegment(x1, y1, x2, y2, x, y);
	}

	@Override
	public boolean intersects(double ox1, double oy1, double ox2, double oy2) {
		return PlanarGeometry.segmentsIntersect(x1, y1, x2, y2, ox1, oy1, ox2, oy2);
	}

	@Override
	public boolean equals(Object o) {
		// Only another Line can be equal; any other LineSegment with the same coordinates is not.
		if (!(o instanceof Line)) {
			return false;
		}
		Line l = (Line) o;
		return x1 == l.x1 && y1 == l.y1 && x2 == l.x2 && y2 == l.y2;
	}

	@Override
	public int hashCode() {
		// Mixes the bit patterns of all four coordinates with factor 31, then folds the 64-bit
		// result into an int by XOR of its two halves.
		long h = Double.doubleToLongBits(x1) * 31 + Double.doubleToLongBits(y1);
		h = h * 31 + Double.doubleToLongBits(x2);
		h = h * 31 + Double.doubleToLongBits(y2);
		return (int) (h ^ (h >>> 32));
	}

	@Override
	public String toString() {
		return "Line[(" + x1 + ", " + y1 + ") - (" + x2 + ", " + y2 + ")]";
	}
}
