/*
 * Runnable run after a placed POI is tapped, choosing one of three reactions from activity state.
 * A tap on the current POI enters its group or opens it. A tap on a POI outside the selected
 * parent's children shows that POI's info screen over reset overlays without changing the current
 * POI. Any other tap makes the tapped POI current.
 */
package com.beltavio.android.lbs.activities;

import android.util.Log;

import com.beltavio.android.lbs.poi.ObjectOfInterest;
import com.beltavio.android.lbs.poi.PlacedPoi;

/**
 * Reacts to a tapped POI depending on whether it is already current and on the active parent.
 */
class ShowTappedPoi
  implements Runnable
{
  final LbsActivity activity;
  final PlacedPoi tapped;
  final boolean longPress;

  ShowTappedPoi(LbsActivity activity, PlacedPoi tapped, boolean longPress)
  {
    this.activity = activity;
    this.tapped = tapped;
    this.longPress = longPress;
  }

  @Override
public void run()
  {
    ObjectOfInterest poi = tapped.getInterest();
    // Reads currentPoi's label, and the test below calls its equals, so currentPoi must be
    // non-null when this runs.
    Log.d(LbsActivity.TAG, LbsActivity.TAG + " current Poi: " + activity.currentPoi.getLabel() + " tapped poi: " + tapped.getName());

    // Tapping the current POI again either enters it, on a long press of a container, or opens it.
    if (activity.currentPoi.equals(poi))
    {
      Log.d(LbsActivity.TAG, LbsActivity.TAG + " current Poi has location");
      if ((this.longPress) && (poi.hasChildren()))
        activity.changeGroupOfCurrentPoi();
      else
        activity.openCurrentPoi();
    }
    else if ((activity.hasSelectedParent()) && (!activity.selectedParentPoi.getChildren().contains(poi)))
    {
    	activity.resetOverlays().setInfoScreenVisibility(true, poi);
    }
    else
      activity.setCurrentPoi(poi, false, false);
  }
}
