package com.beltavio.android.backend;

/**
 * Stops navigation.
 */
class BClosure6
  implements Runnable
{
  final PositioningActivity activity;

  BClosure6(PositioningActivity paramPositioningActivity)
  {
    activity = paramPositioningActivity;
  }
  
  public void run()
  {
    activity.stopNavigation();
  }
}
