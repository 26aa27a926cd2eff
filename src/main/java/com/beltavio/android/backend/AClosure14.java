package com.beltavio.android.backend;

/**
 * Toggles whether the sensor track is shown, then redraws.
 */
class AClosure14
  implements Runnable
{
  final NavigationActivity activity;

  AClosure14(NavigationActivity paramNavigationActivity)
  {
    activity = paramNavigationActivity;
  }
  
  public void run()
  {
    activity.sensorTrackVisible = !activity.sensorTrackVisible;
    activity.refreshDisplay();
  }
}
