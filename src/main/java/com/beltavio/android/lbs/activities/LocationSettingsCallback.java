/*
 * Receives the result of a location settings check for the activity's LocationRequest. If the
 * settings are satisfied, it requests fused location updates with the activity as the listener. If
 * they need user action, it starts the system resolution dialog once, guarded by the shared
 * gpsDialogShowing flag, and the outcome comes back under locationSettingsRequestCode. Any other
 * status is ignored.
 */
package com.beltavio.android.lbs.activities;

import android.content.IntentSender;
import android.util.Log;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsResult;

/**
 * Handles a location settings check: requests updates when settings are satisfied, otherwise asks
 * the user to resolve them.
 */
class LocationSettingsCallback
  implements ResultCallback
{
  final Emergency activity;
  /**
   * The request whose settings were checked; the same one is used for the update request.
   */
  final LocationRequest request;

  LocationSettingsCallback(Emergency activity, LocationRequest request)
  {
    this.activity = activity;
    this.request = request;
  }
  
  public void onResult(Result result)
  {
    // The cast throws ClassCastException for any result that is not a LocationSettingsResult.
    processSettingsResult((LocationSettingsResult)result);
  }
  
  public void processSettingsResult(LocationSettingsResult settingsResult)
  {
    Status status = settingsResult.getStatus();
    // 0: settings satisfied, 6: user resolution required
    switch (status.getStatusCode())
    {
    case 0:
      try
      {
        // Passes the activity as the location listener, so updates arrive on it.
        LocationServices.FusedLocationApi.requestLocationUpdates(this.activity.apiClient, this.request, this.activity);
      }
      catch (SecurityException e)
      {
        // A missing location permission only gets logged; no updates are requested.
        Log.d(this.activity.TAG, "requestLocationUpdates failed", e);
      }
      break;
    case 6:
      // Guards against stacking a second resolution dialog while one is already open.
      if (!this.activity.gpsDialogShowing) {
        try
        {
          // Set before the call, so the flag stays true even if sending the intent fails.
          this.activity.gpsDialogShowing = true;
          // The user's choice returns to the activity's onActivityResult with this request code.
          status.startResolutionForResult(this.activity, this.activity.locationSettingsRequestCode);
        }
        catch (IntentSender.SendIntentException e)
        {
          Log.d(this.activity.TAG, "startResolutionForResult failed", e);
        }
      }
      break;
    default:
      // Other status codes are ignored, so no updates are requested.
      break;
    }
  }
}
