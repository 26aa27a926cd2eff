package com.beltavio.android.lbs.activities;

import at.ixdavan.bauinf.db.PoiResult;

import java.util.Comparator;

/**
 * Orders results by rank, highest first, and then by POI name.
 */
class BClosure8
  implements Comparator
{
  final AionNavLbsActivity activity;

  BClosure8(AionNavLbsActivity activity)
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
    if (o1.rank == o2.rank) {
      return o1.poi.getName().compareTo(o2.poi.getName());
    }
    return o1.rank > o2.rank ? -1 : 1;
  }
}
