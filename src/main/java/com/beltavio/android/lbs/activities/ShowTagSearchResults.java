/*
 * Runnable that turns a tag search into a child list. It queries POIs whose additional info
 * matches the tag, maps each result's screen elements to category interests, and installs the
 * distinct usable ones as alphabetically sorted children of the given interest. It then records
 * that interest in the activity's POI history and makes its first child current.
 */
package com.beltavio.android.lbs.activities;

import at.ixdavan.bauinf.db.PoiResult;
import at.ixdavan.bauinf.db.poi.AddInfoFunction;
import at.ixdavan.bauinf.db.poi.ScreenElement;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.lbs.poi.ObjectOfInterest;


import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Collects the POIs linked to a tag and shows them as the children of interest, then selects the
 * first one.
 */
class ShowTagSearchResults
  implements Runnable
{
  final LbsActivity activity;
  final String tag;
  final ObjectOfInterest interest;

  ShowTagSearchResults(LbsActivity activity, String tag, ObjectOfInterest interest)
  {
    this.activity = activity;
    this.tag = tag;
    this.interest = interest;
  }

  @Override
public void run()
  {
    // Triggers garbage collection before the query, which may allocate many objects.
    AppHelper.forceGc();

    List<PoiResult> results = activity.searchPoisByAdditionalInfo(AddInfoFunction.Type.TAG, this.tag);

    // A HashSet gives the contains check and drops the query order, which the alphabetical sort
    // below replaces.
    Set infoPois = new HashSet();

    for (PoiResult result : results) {
      // One result can yield several screen elements, and so several interests.
      for (ScreenElement element : ScreenElement.findByPoiScreenCategory(result.poi, null, null)) {
        ObjectOfInterest se = ObjectOfInterest.forCategory(element.getCategory());
        // Skips POIs without a location, the interest itself, containers and duplicates.
        if ((se == null) || (se.getCenterPoint() == null) || (se.equals(this.interest)) || (se.hasChildren()) || (infoPois.contains(se)))
          continue;
        infoPois.add(se);
      }

    }

    // When no result is left, a single list POI is added so that getFirstChild has a child to
    // return.
    if (infoPois.size() == 0)
      infoPois.add(activity.getNoPoisInList(this.interest));
    List children = new ArrayList(infoPois);
    this.interest.setChildren(children, true, ObjectOfInterest.Sorting.ALPHABETICALLY);
    // Avoids pushing the same POI twice in a row onto the history.
    if (!this.interest.equals(activity.poiHistory.peek())) {
      activity.poiHistory.push(this.interest);
    }
    // Selects the first child in alphabetical order, or the no-POIs entry when nothing matched.
    activity.setCurrentPoi(this.interest.getFirstChild(), true);
  }
}
