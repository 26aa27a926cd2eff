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

  PermissionRationale(Emergency paramEmergency, String paramString1, String paramString2, String paramString3)
  {
    this.activity = paramEmergency;
    this.title = paramString1;
    this.message = paramString2;
    this.permission = paramString3;
  }
  
  public void run()
  {
    AlertDialog.Builder localBuilder = new AlertDialog.Builder(this.activity);
    localBuilder.setTitle(this.title);
    localBuilder.setMessage(this.message);
    localBuilder.setPositiveButton(AppHelper.getStringRes(ResourceIds.turn_on), new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface paramDialogInterface, int paramInt)
      {
        // The permission must have an entry in permissionRequestCodes, or unboxing throws.
        ActivityCompat.requestPermissions(activity, new String[] { permission }, ((Integer)activity.permissionRequestCodes.get(permission)).intValue());
      }
    });
    localBuilder.setNegativeButton(AppHelper.getStringRes(ResourceIds.cancel), new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface paramDialogInterface, int paramInt)
      {
        // Declining the SMS permission still offers the call alone.
        if (permission.equals("android.permission.SEND_SMS")) {
          Emergency.access$4600(activity, true);
        }
      }
    });
    localBuilder.create().show();
  }
}
