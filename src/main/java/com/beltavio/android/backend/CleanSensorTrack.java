/*
 * Runnable that first pauses position tracking on the navigation activity and then refreshes its
 * display, in that order.
 */
package com.beltavio.android.backend;

/**
 * Pauses position tracking and refreshes the display.
 */
class CleanSensorTrack
  implements Runnable
{
  final NavigationActivity activity;

  CleanSensorTrack(NavigationActivity activity)
  {
    this.activity = activity;
  }
  
  public void run()
  {
    activity.pausePositionTracking();
    activity.refreshDisplay();
  }
}
