package com.beltavio.android.backend;

/**
 * Pauses navigation.
 */
class PauseNavigation
  implements Runnable
{
  final PositioningActivity activity;

  PauseNavigation(PositioningActivity paramPositioningActivity)
  {
    activity = paramPositioningActivity;
  }
  
  public void run()
  {
    activity.pauseNavigation();
  }
}
