/*
 * On a dialog click, takes the typed IP, saves it as the position receiver IP preference, then
 * points the BackgroundService network at that address.
 */
package com.beltavio.android.backend;

import android.content.DialogInterface;
import android.widget.EditText;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.utils.Preferences;

class IpDialogConnectListener
  implements DialogInterface.OnClickListener
{
  final ShowIpDialogTask dialogTask;
  final EditText ipInput;

  IpDialogConnectListener(ShowIpDialogTask dialogTask, EditText ipInput)
  {
    this.dialogTask = dialogTask;
    this.ipInput = ipInput;
  }
  
  public void onClick(DialogInterface dialog, int which)
  {
    String ip = ipInput.getText().toString();
    // The text is stored exactly as typed and before connecting, so it is kept even if connecting
    // fails.
    AppHelper.setStringPref(Preferences.Keys.POSITION_RECEIVER_IP, ip);
    // An active connection is stopped first, so startNetwork always begins from a closed link.
    if (BackgroundService.hasActiveConnection()) {
      BackgroundService.stopComm();
    }
    BackgroundService.startNetwork(ip);
  }
}
