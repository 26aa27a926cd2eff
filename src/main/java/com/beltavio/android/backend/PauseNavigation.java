/*
 * Runnable that only forwards to the positioning activity's pauseNavigation, so that call can be
 * scheduled.
 */
package com.beltavio.android.backend;

/**
 * Pauses navigation.
 */
class PauseNavigation
  implements Runnable
{
  final PositioningActivity activity;

  PauseNavigation(PositioningActivity activity)
  {
    this.activity = activity;
  }
  
  public void run()
  {
    activity.pauseNavigation();
  }
}
