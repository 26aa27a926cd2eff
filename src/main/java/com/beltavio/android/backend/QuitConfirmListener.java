/*
 * Confirm button of that dialog; a click calls closeActivity on the NavigationActivity given at
 * construction, which is its only state.
 */
package com.beltavio.android.backend;

import android.content.DialogInterface;

/**
 * Dialog button that closes the activity.
 */
class QuitConfirmListener
  implements DialogInterface.OnClickListener
{
  final NavigationActivity activity;

  QuitConfirmListener(NavigationActivity activity)
  {
    this.activity = activity;
  }
  
  public void onClick(DialogInterface dialog, int which)
  {
    activity.closeActivity();
  }
}
