/*
 * Dialog button handler that opens the system airplane-mode settings screen for a result on the
 * Emergency activity, or general settings when no app handles that screen, and then closes the
 * dialog.
 */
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

  TurnOffAirplaneModeListener(Emergency activity, AlertDialog dialog)
  {
    this.activity = activity;
    this.dialog = dialog;
  }
  
  public void onClick(DialogInterface dialogInterface, int which)
  {
    // Action string of the platform's airplane mode settings screen.
    Intent intent = new Intent("android.settings.AIRPLANE_MODE_SETTINGS");
    // Built up front, but used only when the airplane-mode intent has no handler.
    Intent generalSettings = new Intent("android.settings.SETTINGS");
    // Fall back to the general settings screen when airplane mode settings are unavailable
    if (!AppHelper.canHandleIntent(intent)) {
      intent = generalSettings;
    }
    // The result returns under the activity's settings request code.
    this.activity.startActivityForResult(intent, this.activity.airplaneRequestCode);
    // Dismisses the dialog that owns this listener, passed in separately from the callback's
    // interface.
    this.dialog.dismiss();
  }
}
