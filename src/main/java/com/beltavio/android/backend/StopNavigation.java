package com.beltavio.android.backend;

/**
 * Stops navigation.
 */
class StopNavigation
  implements Runnable
{
  final PositioningActivity activity;

  StopNavigation(PositioningActivity paramPositioningActivity)
  {
    activity = paramPositioningActivity;
  }
  
  public void run()
  {
    activity.stopNavigation();
  }
}
