/*
 * Runs when the location fix cannot be used. It drops the activity's lastLocation and address,
 * stops updates and shows a GPS prompt, with gpsDialogShowing making sure only one prompt is open
 * at a time. The turn-on button clears locationDenied and requests the fine location permission;
 * cancel sets locationDenied. On dismiss the guard is cleared and, if the user declined, the
 * location state is dropped once more.
 */
package com.beltavio.android.lbs.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.lbs.ResourceIds;

/**
 * Clears the current fix and, unless a prompt is already open, asks the user to turn GPS on.
 */
class LocationRationale
  implements Runnable
{
  final Emergency activity;

  LocationRationale(Emergency activity)
  {
    this.activity = activity;
  }
  
  public void run()
  {
    // The fix and address are dropped before refreshing, so stale data is never shown.
    this.activity.lastLocation = null;
    this.activity.address = null;
    this.activity.stopLocationUpdates();
    if (!this.activity.gpsDialogShowing)
    {
      // Cleared again only when the dialog is dismissed.
      this.activity.gpsDialogShowing = true;
      AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
      builder.setTitle(AppHelper.getStringRes(ResourceIds.gps_is_turned_off));
      builder.setMessage(AppHelper.getStringRes(ResourceIds.to_help_you_better_we_need_gps));
      builder.setPositiveButton(AppHelper.getStringRes(ResourceIds.turn_on), new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          // Reset so that dismissing after this choice does not clear the location again.
          activity.locationDenied = false;
          // Throws if the map holds no code for this permission.
          ActivityCompat.requestPermissions(activity, new String[] { "android.permission.ACCESS_FINE_LOCATION" }, activity.permissionRequestCodes.get("android.permission.ACCESS_FINE_LOCATION").intValue());
        }
      });
      builder.setNegativeButton(AppHelper.getStringRes(ResourceIds.cancel), new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          activity.locationDenied = true;
        }
      });
      AlertDialog alertDialog = builder.create();
      alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
      {
        public void onDismiss(DialogInterface dialog)
        {
          // Runs on every close, including back press, which leaves userCancelled unchanged.
          activity.gpsDialogShowing = false;
          // After cancel, the fix and updates are cleared again on close; after turn on, they are
          // left for the permission result.
          if (activity.locationDenied)
          {
            activity.lastLocation = null;
            activity.address = null;
            activity.stopLocationUpdates();
          }
        }
      });
      alertDialog.show();
    }
  }
}
