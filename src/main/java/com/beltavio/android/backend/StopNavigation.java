/*
 * Runnable that calls stopNavigation on the positioning activity, so stopping can be scheduled as
 * a task.
 */
package com.beltavio.android.backend;

/**
 * Stops navigation.
 */
class StopNavigation
  implements Runnable
{
  final PositioningActivity activity;

  StopNavigation(PositioningActivity activity)
  {
    this.activity = activity;
  }
  
  public void run()
  {
    activity.stopNavigation();
  }
}
