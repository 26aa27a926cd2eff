/*
 * Shows a dialog with the given title and message explaining why a permission is needed. The
 * turn-on button requests the permission with the request code stored for it in the activity's
 * permissionRequestCodes, so the result comes back under that code. Cancel does nothing for other
 * permissions, but for the SMS permission it opens the emergency dialog with true.
 */
package com.beltavio.android.lbs.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.lbs.ResourceIds;

/**
 * Explains why a permission is needed and offers to request it.
 */
class PermissionRationale
  implements Runnable
{
  final Emergency activity;
  final String title;
  final String message;
  final String permission;

  PermissionRationale(Emergency activity, String title, String message, String permission)
  {
    this.activity = activity;
    this.title = title;
    this.message = message;
    this.permission = permission;
  }
  
  public void run()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
    builder.setTitle(this.title);
    builder.setMessage(this.message);
    builder.setPositiveButton(AppHelper.getStringRes(ResourceIds.turn_on), new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        // The permission must have an entry in permissionRequestCodes, or unboxing throws.
        ActivityCompat.requestPermissions(activity, new String[] { permission }, activity.permissionRequestCodes.get(permission).intValue());
      }
    });
    builder.setNegativeButton(AppHelper.getStringRes(ResourceIds.cancel), new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        // Declining the SMS permission still offers the call alone.
        if (permission.equals("android.permission.SEND_SMS")) {
          Emergency.showEmergencyDialog(activity, true);
        }
      }
    });
    // A dialog is shown on every run, without checking whether one is already open.
    builder.create().show();
  }
}
