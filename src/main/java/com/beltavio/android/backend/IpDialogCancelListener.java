package com.beltavio.android.backend;

import android.content.DialogInterface;

/**
 * Cancel button listener; it does nothing, and the dialog closes by itself.
 */
class IpDialogCancelListener
  implements DialogInterface.OnClickListener
{
  final ShowIpDialogTask dialogTask;

  IpDialogCancelListener(ShowIpDialogTask paramAClosure16)
  {
    dialogTask = paramAClosure16;
  }
  
  public void onClick(DialogInterface paramDialogInterface, int paramInt) {}
}
