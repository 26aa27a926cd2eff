package com.beltavio.android.lbs.activities;

/**
 * Defers a location settings check to a later run.
 */
class RestartLocationUpdates
  implements Runnable
{
  final Emergency activity;

  RestartLocationUpdates(Emergency paramEmergency)
  {
    this.activity = paramEmergency;
  }
  
  public void run()
  {
    this.activity.startLocationUpdates();
  }
}
