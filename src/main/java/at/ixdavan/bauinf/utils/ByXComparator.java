package at.ixdavan.bauinf.utils;

import java.util.Comparator;

final class ByXComparator
		implements Comparator {

	@Override
	public int compare(Object o1, Object o2) {
		
		return compareByX((Vector2D) o1, (Vector2D) o2);
	}

	/**
	 * Compare point X values.
	 *
	 * @return the difference of the X values, truncated to an int
	 */
	public int compareByX(Vector2D o1, Vector2D o2) {
		// Truncation to int makes X differences below 1 compare as equal.
		return (int) (o1.x - o2.x);
	}

}
