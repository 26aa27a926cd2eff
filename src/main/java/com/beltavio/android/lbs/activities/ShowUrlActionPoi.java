/*
 * Runnable that keeps one interest and hands it to the activity's three-argument setCurrentPoi
 * when run, just as ShowScreenChangePoi does.
 */
package com.beltavio.android.lbs.activities;

import com.beltavio.android.lbs.poi.ObjectOfInterest;

/**
 * Makes the given navigable POI current, with both flags set to false.
 */
class ShowUrlActionPoi
  implements Runnable
{
  final LbsActivity activity;
  final ObjectOfInterest interest;

  ShowUrlActionPoi(LbsActivity activity, ObjectOfInterest navigatableInterest)
  {
    this.activity = activity;
    this.interest = navigatableInterest;
  }

  @Override
public void run()
  {
    this.activity.setCurrentPoi(this.interest, false, false);
  }
}
