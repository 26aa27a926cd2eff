/*
 * Runnable for a long tap on the map: it looks up the placed POI at the stored map position
 * through LbsActivity.findTouchedPoi and, when one is found, shows it through showPlacedPoi with
 * the long-press flag set to true.
 */
package com.beltavio.android.lbs.activities;

import android.util.Log;

import at.ixdavan.bauinf.utils.Vector2D;

import com.beltavio.android.lbs.poi.PlacedPoi;

/**
 * Handles a long tap at a map position by selecting the POI found there.
 */
class SelectDoubleTappedPoi
  implements Runnable
{
  final LbsActivity activity;
  final Vector2D position;

  SelectDoubleTappedPoi(LbsActivity activity, Vector2D position)
  {
    this.activity = activity;
    this.position = position;
  }

  @Override
public void run()
  {
    Log.d(LbsActivity.TAG, LbsActivity.TAG + " long tapped");
    activity.getCurrentPoi();
    // A null result means nothing was hit at that position, and the tap is ignored.
    PlacedPoi tapped = LbsActivity.findTouchedPoi(activity, position);
    if (tapped != null)
      LbsActivity.showPlacedPoi(activity, tapped, true);
  }
}
