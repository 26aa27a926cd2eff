/*
 * Waits for a tracking thread to end, then, if tracking is still active, sends the start position
 * to BackgroundService's sensor access.
 */
package com.beltavio.android.backend;

import android.util.Log;

import com.beltavio.android.backend.backendAccess.BELTAVIOSensorAccess;
import com.beltavio.android.backend.utils.TrackingThread;

class TrackingCompletion
  implements Runnable
{
  final StartPositioningTask startAction;
  final Thread trackingThread;

  TrackingCompletion(StartPositioningTask startAction, Thread trackingThread)
  {
    this.startAction = startAction;
    this.trackingThread = trackingThread;
  }
  
  public void run()
  {
    try
    {
      // Blocks until trackingThread finishes; an interrupt ends the wait early, and the check
      // below still runs.
      trackingThread.join();
    }
    catch (InterruptedException e) {}
    if (TrackingThread.isTracking())
    {
      BELTAVIOSensorAccess sensorAccess = BackgroundService.getSensorAccess();
      // With no sensor access, the position is not sent and only a warning is logged.
      if (sensorAccess != null) {
        sensorAccess.updatePosition(startAction.position);
      } else {
        Log.w(PositioningActivity.LOG_TAG, "sensorAccess == null when startSensor(..) is completing");
      }
    }
  }
}
