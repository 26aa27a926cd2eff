/*
 * Dialog button handler that sets the activity's locationDenied flag, which the GPS prompt's
 * dismiss handler reads to drop the location.
 */
package com.beltavio.android.lbs.activities;

import android.content.DialogInterface;

/**
 * Records that the user declined the prompt.
 */
class LocationDeniedListener
  implements DialogInterface.OnClickListener
{
  final Emergency activity;

  LocationDeniedListener(Emergency activity)
  {
    this.activity = activity;
  }
  
  public void onClick(DialogInterface dialog, int which)
  {
    this.activity.locationDenied = true;
  }
}
