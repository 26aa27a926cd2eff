/*
 * Cancel button for the dialog whose confirm button is QuitConfirmListener; a click leaves the
 * activity open, and onClick does nothing.
 */
package com.beltavio.android.backend;

import android.content.DialogInterface;

/**
 * Dialog button that does nothing apart from the dialog's own closing.
 */
class QuitCancelListener
  implements DialogInterface.OnClickListener
{
  final NavigationActivity activity;

  QuitCancelListener(NavigationActivity activity)
  {
    this.activity = activity;
  }
  
  public void onClick(DialogInterface dialog, int which) {}
}
