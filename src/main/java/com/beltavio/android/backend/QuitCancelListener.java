package com.beltavio.android.backend;

import android.content.DialogInterface;

/**
 * Dialog button that does nothing apart from the dialog's own closing.
 */
class QuitCancelListener
  implements DialogInterface.OnClickListener
{
  final NavigationActivity activity;

  QuitCancelListener(NavigationActivity paramNavigationActivity)
  {
    activity = paramNavigationActivity;
  }
  
  public void onClick(DialogInterface paramDialogInterface, int paramInt) {}
}
