/*
 * Dialog button handler that cancels the dialog that fired it for any value of which, so one
 * instance can serve several buttons or dialogs.
 */
package com.beltavio.android.lbs.activities;

import android.content.DialogInterface;

/**
 * Dialog button that just cancels the dialog.
 */
class CancelDialogListener
  implements DialogInterface.OnClickListener
{
  final Emergency activity;

  CancelDialogListener(Emergency activity)
  {
    this.activity = activity;
  }
  
  public void onClick(DialogInterface dialog, int which)
  {
    // Cancelling rather than dismissing also fires any cancel listener on the dialog.
    dialog.cancel();
  }
}
