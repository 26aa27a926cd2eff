package at.ixdavan.bauinf.utils;

import java.util.Comparator;

final class SignedXComparator
		implements Comparator {

	@Override
	public int compare(Object o1, Object o2) {
		
		return compareByX((Vector2D) o1, (Vector2D) o2);
	}

	/**
	 * Compare point X numbers.
	 *
	 * @return Positive return value if {@code o1.x} is greater than {@code o2.x}
	 */
	public final int compareByX(Vector2D o1, Vector2D o2) {
		// Uses the sign of the difference, so fractional X differences still order correctly.
		return (int) Math.signum(o1.x - o2.x);
	}

}
