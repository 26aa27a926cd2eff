/*
 * Looks up a street address for the activity's last location and shows it, then shows that
 * location's fix time. run() calls Geocoder for one result on whichever thread runs it, and needs
 * activity.lastLocation to be non-null. It then posts one UI task that fills up to four address
 * rows and rebuilds activity.address as comma-joined lines. After a one-second sleep it posts a
 * second UI task that writes the fix time into the time view. State is shared through the
 * activity's lastLocation, lastFixTimeMillis and address fields.
 */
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

class ShowAddressOfLocation
  implements Runnable
{
  final Emergency activity;
  final TextView addressView;
  final TextView timeView;

  ShowAddressOfLocation(Emergency activity, TextView addressView, TextView timeView)
  {
    this.activity = activity;
    this.addressView = addressView;
    this.timeView = timeView;
  }
  
  public void run()
  {
    Geocoder geocoder = new Geocoder(this.activity);
    // Final so the posted tasks can read it; it stays empty when geocoding fails, and then the
    // address task changes nothing.
    final List addresses = new ArrayList();
    try
    {
      addresses.addAll(geocoder.getFromLocation(this.activity.lastLocation.getLatitude(), this.activity.lastLocation.getLongitude(), 1));
      // Set only after a successful lookup, so the failure path shows the time of the last success
      // instead.
      this.activity.lastFixTimeMillis = this.activity.lastLocation.getTime();
    }
    catch (IOException e)
    {
      Log.e(this.activity.TAG, "Error fetching geocoding data", e);
      AppHelper.runOnUiThread(new Runnable()
      {
        public void run()
        {
          // A lastFixTimeMillis of 0 means no lookup has succeeded yet, so the view is blanked;
          // otherwise it reads "@ " plus the formatted time.
          addressView.setText(activity.lastFixTimeMillis > 0L ? "@ " + activity.formatTime(activity.lastFixTimeMillis) : "");
        }
      });
    }
    // Posted even after a failure, but with an empty list it does nothing, so the error text
    // stays.
    AppHelper.runOnUiThread(new Runnable()
    {
      public void run()
      {
        if (addresses.size() > 0)
        {
          addressView.setText("");
          // Cleared before appending so each run rebuilds the string rather than extending the
          // previous one.
          activity.address = "";
          Address address = (Address)addresses.get(0);
          int maxLineIndex = address.getMaxAddressLineIndex();
          // Fill up to four address rows, hiding the ones without a line
          View line1View = activity.findViewById(ViewIds.addressLine1);
          TextView lineTextView = (TextView)activity.findViewById(ViewIds.addressTextLine1);
          int lineIndex;
          // getMaxAddressLineIndex is -1 when there are no lines, so row 1 hides and lineIndex
          // stays 0, and every later -1 >= 0 check hides the other rows too.
          if (maxLineIndex >= 0)
          {
            String line = address.getAddressLine(0);
            activity.address = (activity.address + line);
            lineTextView.setText(line);
            line1View.setVisibility(View.VISIBLE);
            lineIndex = 1;
          }
          else
          {
            line1View.setVisibility(View.GONE);
            lineIndex = 0;
          }
          View line2View = activity.findViewById(ViewIds.addressLine2);
          lineTextView = (TextView)activity.findViewById(ViewIds.addressTextLine2);
          // lineIndex is the next address line; max index 1 fills rows 1 and 2 and hides rows 3 and 4.
          if (maxLineIndex >= lineIndex)
          {
            String line = address.getAddressLine(lineIndex);
            // The comma goes only between lines, giving "a,b,c" for three lines.
            activity.address = (activity.address + "," + line);
            lineTextView.setText(line);
            line2View.setVisibility(View.VISIBLE);
            lineIndex++;
          }
          else
          {
            line2View.setVisibility(View.GONE);
          }
          View line3View = activity.findViewById(ViewIds.addressLine3);
          lineTextView = (TextView)activity.findViewById(ViewIds.addressTextLine3);
          if (maxLineIndex >= lineIndex)
          {
            String line = address.getAddressLine(lineIndex);
            activity.address = (activity.address + "," + line);
            lineTextView.setText(line);
            line3View.setVisibility(View.VISIBLE);
            lineIndex++;
          }
          else
          {
            line3View.setVisibility(View.GONE);
          }
          View line4View = activity.findViewById(ViewIds.addressLine4);
          lineTextView = (TextView)activity.findViewById(ViewIds.addressTextLine4);
          if (maxLineIndex >= lineIndex)
          {
            String line = address.getAddressLine(lineIndex);
            activity.address = (activity.address + "," + line);
            lineTextView.setText(line);
            line4View.setVisibility(View.VISIBLE);
          }
          else
          {
            line4View.setVisibility(View.GONE);
          }
        }
      }
    });
    try
    {
      // Blocks the running thread for one second before the time update; an interrupt only ends
      // the wait early.
      Thread.currentThread().sleep(1000L);
    }
    catch (InterruptedException e) {}
    AppHelper.runOnUiThread(new Runnable()
    {
      public void run()
      {
        // Reads the location again; a fix dropped during the wait (GPS turned off) leaves the cleared time.
        if (activity.lastLocation == null) return;
        // Uses the location's own time, not lastFixTimeMillis, so the time shows even when
        // geocoding failed.
        String time = activity.formatTime(activity.lastLocation.getTime());
        timeView.setText(time);
      }
    });
  }
}
