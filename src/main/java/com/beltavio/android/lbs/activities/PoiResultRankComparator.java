/*
 * Sorts search results by their count field, larger first, and breaks ties with the POI label.
 */
package com.beltavio.android.lbs.activities;

import at.ixdavan.bauinf.db.PoiResult;

import java.util.Comparator;

/**
 * Orders results by rank, highest first, and then by POI name.
 */
class PoiResultRankComparator
  implements Comparator
{
  final LbsActivity activity;

  PoiResultRankComparator(LbsActivity activity)
  {
    this.activity = activity;
  }

  @Override
public int compare(Object o1, Object o2)
  {
    return compareEntries((PoiResult) o1, (PoiResult) o2);
  }

  public int compareEntries(PoiResult o1, PoiResult o2) {
    // When ranks are equal, names are compared case-sensitively.
    if (o1.count == o2.count) {
      return o1.poi.getLabel().compareTo(o2.poi.getLabel());
    }
    // Example: counts 5 and 2 give -1, so the result with 5 sorts first. Returning a sign rather
    // than a difference cannot overflow.
    return o1.count > o2.count ? -1 : 1;
  }
}
