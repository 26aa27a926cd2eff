package com.beltavio.android.lbs.activities;

import android.content.DialogInterface;

/**
 * Dialog button that keeps or clears the call confirmation.
 */
class EmergencyClosure15
  implements DialogInterface.OnClickListener
{
  final Emergency activity;
  final boolean clearConfirmation;

  EmergencyClosure15(Emergency paramEmergency, boolean paramBoolean)
  {
    this.activity = paramEmergency;
    this.clearConfirmation = paramBoolean;
  }
  
  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    // Can only clear confirmation, never set it: with the flag true the result is always false.
    this.activity.setCallConfirmed(this.activity.callConfirmed && !this.clearConfirmation);
  }
}
