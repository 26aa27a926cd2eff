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

  ShowIpDialogTask(NavigationActivity paramNavigationActivity)
  {
    activity = paramNavigationActivity;
  }
  
  public void run()
  {
    AlertDialog.Builder localBuilder = new AlertDialog.Builder(activity);
    localBuilder.setTitle(AppHelper.getStringById(ResourceIds.new_data_connection));
    localBuilder.setMessage(AppHelper.getStringById(ResourceIds.enter_ip_address));
    LinearLayout localLinearLayout = new LinearLayout(activity);
    // 1 is LinearLayout.VERTICAL.
    localLinearLayout.setOrientation(1);
    EditText localEditText = new EditText(activity);
    localEditText.setText(AppHelper.getStringPref(Preferences.Keys.POSITION_RECEIVER_IP));
    localLinearLayout.addView(localEditText);
    localBuilder.setView(localLinearLayout);
    // The positive button reads the EditText when clicked, so edits made in the dialog are used.
    localBuilder.setPositiveButton(AppHelper.getStringById(ResourceIds.connect_to_ip), new IpDialogConnectListener(this, localEditText));
    localBuilder.setNegativeButton(AppHelper.getStringById(ResourceIds.cancel), new IpDialogCancelListener(this));
    localBuilder.show();
  }
}
