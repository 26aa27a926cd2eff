/*
 * Orders objects of interest by the chosen Sorting: by label ignoring case, or by rank ascending,
 * where a smaller rank sorts first.
 */
package com.beltavio.android.lbs.poi;

import java.util.Comparator;

public class SortingComparator implements Comparator {
	private final ObjectOfInterest.Sorting sorting;
	@Override
	public int compare(Object p1, Object p2){
		return compareBySorting((ObjectOfInterest) p1,(ObjectOfInterest)p2);
	}

	public SortingComparator(ObjectOfInterest.Sorting sorting) {
		this.sorting = sorting;
	}

	public int compareBySorting(ObjectOfInterest p1, ObjectOfInterest p2){
		int ret = -1;
		if (sorting == ObjectOfInterest.Sorting.ALPHABETICALLY) {
			String title1 = p1.getLabel();
			title1 = (title1 == null ? "" : title1);
			String title2 = p2.getLabel();
			// Null labels compare as empty strings, so they sort first; e.g. "beta" against
			// "Alpha" gives a positive result.
			ret = title1.compareToIgnoreCase(title2 == null ? "" : title2);
		} else if (sorting == ObjectOfInterest.Sorting.RANK) {
			// the smaller the rank, the higher the priority
			ret = p1.getRank() - p2.getRank();
		}
		return ret;
	}
}
