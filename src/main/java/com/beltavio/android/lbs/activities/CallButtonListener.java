/*
 * Logs the click under the activity's TAG, then opens the emergency dialog with the inverse of
 * activity.smsAvailable as its flag. The flag is read at click time, so a later change to
 * smsAvailable is picked up.
 */
package com.beltavio.android.lbs.activities;

import android.util.Log;
import android.view.View;

/**
 * Click handler for the emergency-call confirm control.
 */
class CallButtonListener
  implements View.OnClickListener
{
  final Emergency activity;

  CallButtonListener(Emergency activity)
  {
    this.activity = activity;
  }
  
  public void onClick(View view)
  {
    Log.d(this.activity.TAG, "Confirm emergency call clicked");
    // Without an SMS number the dialog offers the call only.
    Emergency.showEmergencyDialog(this.activity, !this.activity.smsAvailable);
  }
}
