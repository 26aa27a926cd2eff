package com.beltavio.android.backend;

/**
 * Resets the sensor service.
 */
class BClosure4
  implements Runnable
{
  final PositioningActivity activity;

  BClosure4(PositioningActivity paramPositioningActivity)
  {
    activity = paramPositioningActivity;
  }
  
  public void run()
  {
    activity.resetSensorService();
  }
}
