package at.ixdavan.bauinf.utils;

import java.util.Comparator;

final class PolarAngleComparator
		implements Comparator {

	@Override
	public int compare(Object o1, Object o2) {
		
		return compareByAngle((Vector2D) o1, (Vector2D) o2);
	}

	/**
	 * @param o1 First point 
	 * @param o2 Second point
	 * @return the rotational order of the points around the origin, ties broken
	 * by the absolute X values
	 */
	public final int compareByAngle(Vector2D o1, Vector2D o2) {
		// Arguments are swapped, so a point that is counter-clockwise of the other sorts after it.
		int nComp = GrahamScan.compareAround(o2, o1);
		if (nComp == 0) {
			//-- ties are ordered by absolute X value
			double xAbs1 = Math.abs(o1.x);
			double xAbs2 = Math.abs(o2.x);
			nComp = (int) Math.signum(xAbs1 - xAbs2);
		}
		return nComp;
	}

}
