/*
 * Dialog button handler that ignores which dialog and button fired it. It only asks the stored
 * Emergency activity to show its call error, passing the airplane_mode_is_on string resource as
 * the text.
 */
package com.beltavio.android.lbs.activities;

import android.content.DialogInterface;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.lbs.ResourceIds;

/**
 * Declines the airplane-mode prompt.
 */
class AirplaneModeDeclinedListener
  implements DialogInterface.OnClickListener
{
  final Emergency activity;

  AirplaneModeDeclinedListener(Emergency activity)
  {
    this.activity = activity;
  }
  
  public void onClick(DialogInterface dialog, int which)
  {
    // Keeps the user informed that airplane mode is still on when they decline to change it.
    this.activity.showCallError(AppHelper.getStringRes(ResourceIds.airplane_mode_is_on));
  }
}
