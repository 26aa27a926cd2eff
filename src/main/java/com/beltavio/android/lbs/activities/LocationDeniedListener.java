package com.beltavio.android.lbs.activities;

import android.content.DialogInterface;

/**
 * Records that the user declined the prompt.
 */
class LocationDeniedListener
  implements DialogInterface.OnClickListener
{
  final Emergency activity;

  LocationDeniedListener(Emergency paramEmergency)
  {
    this.activity = paramEmergency;
  }
  
  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    this.activity.locationDenied = true;
  }
}
