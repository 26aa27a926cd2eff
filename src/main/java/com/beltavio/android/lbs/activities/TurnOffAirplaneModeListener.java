package com.beltavio.android.lbs.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.beltavio.android.backend.utils.AppHelper;

/**
 * Opens airplane-mode settings so the user can switch it off.
 */
class TurnOffAirplaneModeListener
  implements DialogInterface.OnClickListener
{
  final Emergency activity;
  final AlertDialog dialog;

  TurnOffAirplaneModeListener(Emergency paramEmergency, AlertDialog paramAlertDialog)
  {
    this.activity = paramEmergency;
    this.dialog = paramAlertDialog;
  }
  
  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    Intent localIntent1 = new Intent("android.settings.AIRPLANE_MODE_SETTINGS");
    Intent localIntent2 = new Intent("android.settings.SETTINGS");
    // Fall back to the general settings screen when airplane mode settings are unavailable
    if (!AppHelper.canHandleIntent(localIntent1)) {
      localIntent1 = localIntent2;
    }
    // The result returns under the activity's settings request code.
    this.activity.startActivityForResult(localIntent1, this.activity.airplaneRequestCode);
    // Dismisses the dialog that owns this listener, passed in separately from the callback's
    // interface.
    this.dialog.dismiss();
  }
}
