/*
 * Flips the activity's sensorTrackVisible flag and calls refreshDisplay, so the new visibility
 * shows on the next draw.
 */
package com.beltavio.android.backend;

/**
 * Toggles whether the sensor track is shown, then redraws.
 */
class ToggleSensorTrack
  implements Runnable
{
  final NavigationActivity activity;

  ToggleSensorTrack(NavigationActivity activity)
  {
    this.activity = activity;
  }
  
  public void run()
  {
    activity.sensorTrackVisible = !activity.sensorTrackVisible;
    activity.refreshDisplay();
  }
}
