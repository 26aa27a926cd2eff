package at.ixdavan.bauinf.utils;

import java.util.Comparator;

final class LexicographicComparator
		implements Comparator {

	@Override
	public int compare(Object o1, Object o2) {
		
		return compareLex((Vector2D) o1, (Vector2D) o2);
	}

	/**
	 * Compare points by X, then by Y.
	 *
	 * @return Positive return value if {@code o1} comes after {@code o2}
	 */
	public final int compareLex(Vector2D o1, Vector2D o2) {
	        double dx = o1.x - o2.x;
	        // Sign-based comparison keeps fractional differences, and Y breaks ties when X is
	        // equal.
	        return (dx == 0.0) ? (int) Math.signum(o1.y - o2.y) : (int) Math.signum(dx);
	}

}
