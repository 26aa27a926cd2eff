/*
 * Runnable that calls resetSensorService on the positioning activity, so the reset can be
 * scheduled as a task.
 */
package com.beltavio.android.backend;

/**
 * Resets the sensor service.
 */
class ResetSensorService
  implements Runnable
{
  final PositioningActivity activity;

  ResetSensorService(PositioningActivity activity)
  {
    this.activity = activity;
  }
  
  public void run()
  {
    activity.resetSensorService();
  }
}
