package com.beltavio.android.backend;

/**
 * Resets the sensor service.
 */
class ResetSensorService
  implements Runnable
{
  final PositioningActivity activity;

  ResetSensorService(PositioningActivity paramPositioningActivity)
  {
    activity = paramPositioningActivity;
  }
  
  public void run()
  {
    activity.resetSensorService();
  }
}
