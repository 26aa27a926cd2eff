package com.beltavio.android.lbs.activities;

import android.location.Address;
import android.location.Geocoder;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.lbs.ViewIds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reverse-geocodes the activity's location into up to four address rows, then shows the fix time.
 */
class ShowAddressOfLocation
  implements Runnable
{
  final Emergency activity;
  final TextView addressView;
  final TextView timeView;

  ShowAddressOfLocation(Emergency paramEmergency, TextView paramTextView1, TextView paramTextView2)
  {
    this.activity = paramEmergency;
    this.addressView = paramTextView1;
    this.timeView = paramTextView2;
  }
  
  public void run()
  {
    // Runs off the UI thread: getFromLocation blocks, and every view update is posted via
    // runOnUiThread.
    Geocoder localGeocoder = new Geocoder(this.activity);
    final List localList = new ArrayList();
    try
    {
      // Asks for at most one result; the time is stored only when geocoding succeeds.
      localList.addAll(localGeocoder.getFromLocation(this.activity.lastLocation.getLatitude(), this.activity.lastLocation.getLongitude(), 1));
      this.activity.lastFixTimeMillis = this.activity.lastLocation.getTime();
    }
    catch (IOException localIOException)
    {
      Log.e(this.activity.TAG, "Error fetching geocoding data", localIOException);
      AppHelper.runOnUiThread(new Runnable()
      {
        public void run()
        {
          // On failure the address row shows only the last stored time, or stays empty if none was
          // stored.
          addressView.setText(activity.lastFixTimeMillis > 0L ? "@ " + activity.formatTime(activity.lastFixTimeMillis) : "");
        }
      });
    }
    AppHelper.runOnUiThread(new Runnable()
    {
      public void run()
      {
        // An empty result leaves the address rows unchanged.
        if (localList.size() > 0)
        {
          addressView.setText("");
          activity.address = "";
          Address localAddress = (Address)localList.get(0);
          int i = localAddress.getMaxAddressLineIndex();
          // Fill up to four address rows, hiding the ones without a line
          View localView = activity.findViewById(ViewIds.addressLine1);
          TextView localTextView = (TextView)activity.findViewById(ViewIds.addressTextLine1);
          int j;
          if (i >= 0)
          {
            String str4 = localAddress.getAddressLine(0);
            // addressText joins the lines with commas, e.g. lines "A","B" give "A,B".
            activity.address = (activity.address + str4);
            localTextView.setText(str4);
            localView.setVisibility(0);
            j = 1;
          }
          else
          {
            localView.setVisibility(8);
            j = 0;
          }
          View localView1 = activity.findViewById(ViewIds.addressLine2);
          localTextView = (TextView)activity.findViewById(ViewIds.addressTextLine2);
          // j is the next line index; max index 1 fills rows 1 and 2 and hides rows 3 and 4.
          if (i >= j)
          {
            String str3 = localAddress.getAddressLine(j);
            activity.address = (activity.address + "," + str3);
            localTextView.setText(str3);
            localView1.setVisibility(0);
            j++;
          }
          else
          {
            localView1.setVisibility(8);
          }
          View localView2 = activity.findViewById(ViewIds.addressLine3);
          localTextView = (TextView)activity.findViewById(ViewIds.addressTextLine3);
          if (i >= j)
          {
            String str2 = localAddress.getAddressLine(j);
            activity.address = (activity.address + "," + str2);
            localTextView.setText(str2);
            localView2.setVisibility(0);
            j++;
          }
          else
          {
            localView2.setVisibility(8);
          }
          View localView3 = activity.findViewById(ViewIds.addressLine4);
          localTextView = (TextView)activity.findViewById(ViewIds.addressTextLine4);
          if (i >= j)
          {
            String str1 = localAddress.getAddressLine(j);
            activity.address = (activity.address + "," + str1);
            localTextView.setText(str1);
            localView3.setVisibility(0);
          }
          else
          {
            localView3.setVisibility(8);
          }
        }
      }
    });
    try
    {
      // Delays the time display by a second; an interrupt just ends the wait early.
      Thread.currentThread().sleep(1000L);
    }
    catch (InterruptedException localInterruptedException) {}
    AppHelper.runOnUiThread(new Runnable()
    {
      public void run()
      {
        // Reads the location again, so it must still be non-null when this runs.
        String str = activity.formatTime(activity.lastLocation.getTime());
        timeView.setText(str);
      }
    });
  }
}
