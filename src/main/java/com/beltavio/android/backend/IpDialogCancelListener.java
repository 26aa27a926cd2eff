/*
 * Dialog click listener whose onClick does nothing, so the stored receiver IP and any open
 * connection stay as they were.
 */
package com.beltavio.android.backend;

import android.content.DialogInterface;

class IpDialogCancelListener
  implements DialogInterface.OnClickListener
{
  final ShowIpDialogTask dialogTask;

  IpDialogCancelListener(ShowIpDialogTask dialogTask)
  {
    this.dialogTask = dialogTask;
  }
  
  public void onClick(DialogInterface dialog, int which) {}
}
