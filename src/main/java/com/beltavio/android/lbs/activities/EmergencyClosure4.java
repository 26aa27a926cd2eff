package com.beltavio.android.lbs.activities;

/**
 * Defers a location settings check to a later run.
 */
class EmergencyClosure4
  implements Runnable
{
  final Emergency activity;

  EmergencyClosure4(Emergency paramEmergency)
  {
    this.activity = paramEmergency;
  }
  
  public void run()
  {
    this.activity.startLocationUpdates();
  }
}
