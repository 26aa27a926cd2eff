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
  final LocationRequest request;

  LocationSettingsCallback(Emergency paramEmergency, LocationRequest paramLocationRequest)
  {
    this.activity = paramEmergency;
    this.request = paramLocationRequest;
  }
  
  public void onResult(Result paramResult)
  {
    processSettingsResult((LocationSettingsResult)paramResult);
  }
  
  public void processSettingsResult(LocationSettingsResult paramLocationSettingsResult)
  {
    Status localStatus = paramLocationSettingsResult.getStatus();
    // 0: settings satisfied, 6: user resolution required
    switch (localStatus.getStatusCode())
    {
    case 0:
      try
      {
        // Passes the activity as the location listener, so updates arrive on it.
        LocationServices.FusedLocationApi.requestLocationUpdates(this.activity.apiClient, this.request, this.activity);
      }
      catch (SecurityException localSecurityException)
      {
        // A missing location permission only gets logged; no updates are requested.
        Log.d(this.activity.TAG, "requestLocationUpdates failed", localSecurityException);
      }
      break;
    case 6:
      // Guards against stacking a second resolution dialog while one is already open.
      if (!this.activity.gpsDialogShowing) {
        try
        {
          // Set before the call, so the flag stays true even if sending the intent fails.
          this.activity.gpsDialogShowing = true;
          localStatus.startResolutionForResult(this.activity, this.activity.locationSettingsRequestCode);
        }
        catch (IntentSender.SendIntentException localSendIntentException)
        {
          Log.d(this.activity.TAG, "startResolutionForResult failed", localSendIntentException);
        }
      }
      break;
    default:
      // Other status codes are ignored, so no updates are requested.
      break;
    }
  }
}
