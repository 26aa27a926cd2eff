package com.beltavio.android.backend;

/**
 * Pauses navigation.
 */
class BClosure5
  implements Runnable
{
  final PositioningActivity activity;

  BClosure5(PositioningActivity paramPositioningActivity)
  {
    activity = paramPositioningActivity;
  }
  
  public void run()
  {
    activity.pauseNavigation();
  }
}
