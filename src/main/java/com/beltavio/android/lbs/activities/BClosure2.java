package com.beltavio.android.lbs.activities;

import android.util.Log;

import com.beltavio.android.lbs.poi.ObjectOfInterest;
import com.beltavio.android.lbs.poi.PlacedPoi;

/**
 * Reacts to a tapped POI depending on whether it is already current and on the active parent.
 */
class BClosure2
  implements Runnable
{
  final AionNavLbsActivity activity;
  final PlacedPoi tapped;
  final boolean longPress;

  BClosure2(AionNavLbsActivity activity, PlacedPoi tapped, boolean longPress)
  {
    this.activity = activity;
    this.tapped = tapped;
    this.longPress = longPress;
  }

  @Override
public void run()
  {
    ObjectOfInterest poi = tapped.getInterest();
    Log.d(AionNavLbsActivity.TAG, AionNavLbsActivity.TAG + " current Poi: " + activity.currentPoi.getName() + " tapped poi: " + tapped.getName());

    // Tapping the current POI again either enters it, on a long press of a container, or opens it.
    if (activity.currentPoi.equals(poi))
    {
      Log.d(AionNavLbsActivity.TAG, AionNavLbsActivity.TAG + " current Poi has location");
      if ((this.longPress) && (poi.isContainer()))
        activity.navigateIntoCurrent();
      else
        activity.openCurrentPoi();
    }
    else if ((activity.hasActivePoi()) && (!activity.selectedParentPoi.getChildren().contains(poi)))
    {
    	activity.resetOverlays().setInfoScreenVisibility(true, poi);
    }
    else
      activity.updateCurrentPoi(poi, false, false);
  }
}
