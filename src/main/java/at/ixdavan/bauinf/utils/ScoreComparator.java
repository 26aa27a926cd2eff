/*
 * Sorts Floor objects in rising order of their most common constant height, counting a missing
 * height as 0.
 */
package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.model.ips.Floor;

import java.util.Comparator;

public class ScoreComparator implements Comparator {

	@Override
	public int compare(Object floor1, Object floor2) {
		return compareValues((Floor)floor1, (Floor)floor2);
	}
	
    public int compareValues(Floor f1, Floor f2) {
		Double h1 = f1.getMostCommonConstantHeight();
		double s1 = h1 == null ? 0 : h1;
		Double h2 = f2.getMostCommonConstantHeight();
		double s2 = h2 == null ? 0 : h2;
		// For example, null against 2.5 compares 0 with 2.5 and returns a negative number.
		return Double.compare(s1, s2);
	}

}
