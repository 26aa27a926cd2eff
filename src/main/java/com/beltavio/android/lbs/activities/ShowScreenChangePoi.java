/*
 * Runnable that, when run, makes the POI given at construction the activity's current POI through
 * the three-argument setCurrentPoi.
 */
package com.beltavio.android.lbs.activities;

import com.beltavio.android.lbs.poi.ObjectOfInterest;

/**
 * Makes the given POI current, with both flags of setCurrentPoi set to false.
 */
class ShowScreenChangePoi
  implements Runnable
{
  final LbsActivity activity;
  final ObjectOfInterest interest;

  ShowScreenChangePoi(LbsActivity activity, ObjectOfInterest poi)
  {
    this.activity = activity;
    this.interest = poi;
  }

  @Override
public void run()
  {
    this.activity.setCurrentPoi(this.interest, false, false);
  }
}
