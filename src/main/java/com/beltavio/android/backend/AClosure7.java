package com.beltavio.android.backend;

import android.content.DialogInterface;

/**
 * Dialog button that treats the click as a failed load.
 */
class AClosure7
  implements DialogInterface.OnClickListener
{
  final NavigationActivity activity;

  AClosure7(NavigationActivity paramNavigationActivity)
  {
    activity = paramNavigationActivity;
  }
  
  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    activity.closeActivity();
  }
}
