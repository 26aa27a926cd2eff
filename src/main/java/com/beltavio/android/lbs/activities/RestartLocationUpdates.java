/*
 * Runnable that, when run, calls startLocationUpdates on the Emergency activity it was built with.
 */
package com.beltavio.android.lbs.activities;

/**
 * Defers a location settings check to a later run.
 */
class RestartLocationUpdates
  implements Runnable
{
  final Emergency activity;

  RestartLocationUpdates(Emergency activity)
  {
    this.activity = activity;
  }
  
  public void run()
  {
    this.activity.startLocationUpdates();
  }
}
