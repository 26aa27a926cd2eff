package com.beltavio.android.lbs.activities;

import android.content.DialogInterface;

/**
 * Dialog button that just cancels the dialog.
 */
class CancelDialogListener
  implements DialogInterface.OnClickListener
{
  final Emergency activity;

  CancelDialogListener(Emergency paramEmergency)
  {
    this.activity = paramEmergency;
  }
  
  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    // Cancelling rather than dismissing also fires any cancel listener on the dialog.
    paramDialogInterface.cancel();
  }
}
