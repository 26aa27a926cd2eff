/*
 * Builds and shows a dialog with one text field, prefilled from the POSITION_RECEIVER_IP
 * preference. The connect button passes the field itself to IpDialogConnectListener, and cancel
 * goes to IpDialogCancelListener; both listeners receive this task. It creates views and shows a
 * dialog, so it has to run on the UI thread.
 */
package com.beltavio.android.backend;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.utils.Preferences;
import com.beltavio.android.resources.ResourceIds;

/**
 * Shows a dialog asking for the IP address of the position receiver, filled in with the last saved
 * value.
 */
class ShowIpDialogTask
  implements Runnable
{
  final NavigationActivity activity;

  ShowIpDialogTask(NavigationActivity activity)
  {
    this.activity = activity;
  }
  
  public void run()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(AppHelper.getStringById(ResourceIds.new_data_connection));
    builder.setMessage(AppHelper.getStringById(ResourceIds.enter_ip_address));
    // The field sits in a vertical LinearLayout, which becomes the dialog's custom view under the
    // message.
    LinearLayout layout = new LinearLayout(activity);
    // 1 is LinearLayout.VERTICAL.
    layout.setOrientation(1);
    EditText ipInput = new EditText(activity);
    ipInput.setText(AppHelper.getStringPref(Preferences.Keys.POSITION_RECEIVER_IP));
    layout.addView(ipInput);
    builder.setView(layout);
    // The positive button reads the EditText when clicked, so edits made in the dialog are used.
    builder.setPositiveButton(AppHelper.getStringById(ResourceIds.connect_to_ip), new IpDialogConnectListener(this, ipInput));
    builder.setNegativeButton(AppHelper.getStringById(ResourceIds.cancel), new IpDialogCancelListener(this));
    builder.show();
  }
}
