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
	 * @return a negative, zero or positive int as the first X value is less than, equal to or greater than the second
	 */
	public int compareByX(Vector2D o1, Vector2D o2) {
		// Compare X values directly so fractional differences keep their order.
		return Double.compare(o1.x, o2.x);
	}

}
