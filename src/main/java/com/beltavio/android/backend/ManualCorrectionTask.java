/*
 * Runs a manual position correction once the user has chosen a new start. It blocks on the
 * activity's monitor until startPosition is set and differs from the position it was given, then
 * clears lastPosition, passes a copy of the new start with a fresh HeadingCorrection to the sensor
 * access, and posts a CorrectedPositionUpdate to the UI thread. Waiting blocks the calling thread.
 */
package com.beltavio.android.backend;

import android.util.Log;

import at.ixdavan.bauinf.utils.UtmCoordinate;

import com.beltavio.android.backend.sensor.HeadingCorrection;

/**
 * Waits for the user to set a new start position, then applies it as a sensor correction.
 */
class ManualCorrectionTask
  implements Runnable
{
  final PositioningActivity activity;
  /**
   * Compared with equals against the activity's current start position.
   */
  final UtmCoordinate previousPosition;

  ManualCorrectionTask(PositioningActivity activity, UtmCoordinate previousPosition)
  {
    this.activity = activity;
    this.previousPosition = previousPosition;
  }
  
  public void run()
  {
    // wait until the user has set a new start position
    synchronized (activity)
    {
      // A start position equal to the earlier one does not count, so a real change is needed; code
      // that changes startPosition must notify on the activity.
      while ((activity.startPosition == null) || (previousPosition.equals(activity.startPosition))) {
        try
        {
          Log.d(PositioningActivity.LOG_TAG, "Waiting for manual sensor position");
          activity.wait();
        }
        catch (InterruptedException e) {}
      }
    }
    // Clears the last position so nothing from before the correction is carried over.
    activity.lastPosition = null;
    // A copy is passed on, so later changes to startPosition do not affect the applied correction.
    UtmCoordinate newStart = new UtmCoordinate(activity.startPosition);
    // The same HeadingCorrection object is stored in sensorListener and passed with the
    // correction.
    BackgroundService.getSensorAccess().applyCorrection(newStart, activity.sensorListener = new HeadingCorrection());
    activity.runOnUiThread(new CorrectedPositionUpdate(this, newStart));
  }
}
