package at.ixdavan.bauinf.utils;

import java.util.Comparator;

/**
 * Compares points by an angle derived from their Y values.
 */
final class AngleComparator
		implements Comparator {

	@Override
	public int compare(Object o1, Object o2) {
		
		return compareByAtan((Vector2D) o1, (Vector2D) o2);
	}

	/**
	 * Compare the angle measures in radians of {@code o1} and {@code o2}.
	 *
	 * @return a negative int, zero or a positive int as the angle of {@code o1} is less than, equal to or greater than that of {@code o2}
	 */
	public int compareByAtan(Vector2D o1, Vector2D o2) {
		
		// Both atan2 arguments are the Y value, so the angle depends only on the sign of Y.
		return Double.compare(Math.atan2(o1.y, o1.y), Math.atan2(o2.y, o2.y));
	}

}
