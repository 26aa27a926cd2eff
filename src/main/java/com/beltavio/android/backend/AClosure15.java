package com.beltavio.android.backend;

/**
 * Pauses position tracking and refreshes the display.
 */
class AClosure15
  implements Runnable
{
  final NavigationActivity activity;

  AClosure15(NavigationActivity paramNavigationActivity)
  {
    activity = paramNavigationActivity;
  }
  
  public void run()
  {
    activity.pausePositionTracking();
    activity.refreshDisplay();
  }
}
