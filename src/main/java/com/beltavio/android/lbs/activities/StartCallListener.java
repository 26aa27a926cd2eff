/*
 * Dialog click listener that starts the Emergency activity's call. It asks for the SMS only when
 * the activity reports SMS as available and the listener was built with clearConfirmation false.
 */
package com.beltavio.android.lbs.activities;

import android.content.DialogInterface;

/**
 * Dialog button that starts the emergency call, with or without the SMS.
 */
class StartCallListener
  implements DialogInterface.OnClickListener
{
  final Emergency activity;
  final boolean clearConfirmation;

  StartCallListener(Emergency activity, boolean clearConfirmation)
  {
    this.activity = activity;
    this.clearConfirmation = clearConfirmation;
  }
  
  public void onClick(DialogInterface dialog, int which)
  {
    // Starts the call; the SMS goes out with it unless the dialog was for the call only.
    this.activity.startEmergencyCall(this.activity.smsAvailable && !this.clearConfirmation);
  }
}
