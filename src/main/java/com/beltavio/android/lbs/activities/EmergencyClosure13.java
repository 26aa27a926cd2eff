package com.beltavio.android.lbs.activities;

import android.util.Log;
import android.view.View;

/**
 * Click handler for the emergency-call confirm control.
 */
class EmergencyClosure13
  implements View.OnClickListener
{
  final Emergency activity;

  EmergencyClosure13(Emergency paramEmergency)
  {
    this.activity = paramEmergency;
  }
  
  public void onClick(View paramView)
  {
    Log.d(this.activity.TAG, "Confirm emergency call clicked");
    // Flips the current confirmation; a second click undoes the first.
    Emergency.access$4600(this.activity, !this.activity.callConfirmed);
  }
}
