package com.beltavio.android.backend;

/**
 * Pauses position tracking and refreshes the display.
 */
class CleanSensorTrack
  implements Runnable
{
  final NavigationActivity activity;

  CleanSensorTrack(NavigationActivity paramNavigationActivity)
  {
    activity = paramNavigationActivity;
  }
  
  public void run()
  {
    activity.pausePositionTracking();
    activity.refreshDisplay();
  }
}
