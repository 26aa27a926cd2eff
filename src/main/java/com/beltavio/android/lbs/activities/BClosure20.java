package com.beltavio.android.lbs.activities;

import com.beltavio.android.lbs.poi.ObjectOfInterest;

/**
 * Makes the given POI current, with both flags of updateCurrentPoi set to false.
 */
class BClosure20
  implements Runnable
{
  final AionNavLbsActivity activity;
  final ObjectOfInterest interest;

  BClosure20(AionNavLbsActivity activity, ObjectOfInterest poi)
  {
    this.activity = activity;
    this.interest = poi;
  }

  @Override
public void run()
  {
    this.activity.updateCurrentPoi(this.interest, false, false);
  }
}
