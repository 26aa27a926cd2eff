/*
 * Orders placed POIs by the rank of their object of interest, ascending, so rank 1 sorts before
 * rank 3 and equal ranks give 0.
 */
package com.beltavio.android.lbs.poi;

import java.util.Comparator;

public class OrderComparator implements Comparator {
	@Override
	public int compare(Object p1, Object p2){
		return compareByOrder((PlacedPoi)p1, (PlacedPoi)p2);
	}
	public int compareByOrder(PlacedPoi p1, PlacedPoi p2){
		int ret = 0;
		int rank1 = p1.getInterest().getRank();
		int rank2 = p2.getInterest().getRank();
		ret = (rank1 > rank2 ? 1 : (rank1 == rank2 ? 0 : -1));
		return ret;
	}
}
