package com.beltavio.android.backend;

import android.content.DialogInterface;

/**
 * Dialog button that treats the click as a failed load.
 */
class QuitConfirmListener
  implements DialogInterface.OnClickListener
{
  final NavigationActivity activity;

  QuitConfirmListener(NavigationActivity paramNavigationActivity)
  {
    activity = paramNavigationActivity;
  }
  
  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    activity.closeActivity();
  }
}
