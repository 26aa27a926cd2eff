/*
 * Runnable for a single tap on the map. It finds the placed POI at the stored position and returns
 * at once when there is none. Otherwise it first offers that POI's interest to performAction, and
 * it shows the placed POI only when performAction returns false.
 */
package com.beltavio.android.lbs.activities;

import android.util.Log;

import at.ixdavan.bauinf.utils.Vector2D;

import com.beltavio.android.lbs.poi.PlacedPoi;

/**
 * Handles a single tap at a map position. A POI action takes priority over selecting the POI.
 */
class SelectSingleTappedPoi
  implements Runnable
{
  final LbsActivity activity;
  final Vector2D position;

  SelectSingleTappedPoi(LbsActivity activity, Vector2D position)
  {
    this.activity = activity;
    this.position = position;
  }

  @Override
public void run()
  {
    Log.d(LbsActivity.TAG, LbsActivity.TAG + " single tapped");
    PlacedPoi tapped = LbsActivity.findTouchedPoi(activity, position);
    if (tapped == null)
    {
      return;
    }
    // If the POI's action handled the tap, the selection does not change.
    if(activity.performAction(tapped.getInterest()))
    {
    	return;
    }
    // A single tap is handled once, never as a long press (SelectDoubleTappedPoi passes true for that).
    LbsActivity.showPlacedPoi(activity, tapped, false);
  }
}
