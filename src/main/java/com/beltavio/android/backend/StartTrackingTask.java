/*
 * Starts tracking from the start position with a new HeadingCorrection, which is also stored as
 * the activity's sensor listener.
 */
package com.beltavio.android.backend;

import com.beltavio.android.backend.sensor.HeadingCorrection;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.utils.TrackingThread;

class StartTrackingTask
  implements Runnable
{
  final StartPositioningTask startAction;

  StartTrackingTask(StartPositioningTask startAction)
  {
    this.startAction = startAction;
  }
  
  public void run()
  {
    TrackingThread.startTracking(startAction.position, startAction.activity.sensorListener = new HeadingCorrection(), startAction.activity.getPositionModel(), startAction.activity);
    // Checked right after startTracking: if tracking did not begin, the listener is stopped, both
    // positions are cleared, a could-not-connect toast is shown and the display is refreshed.
    if (!TrackingThread.isTracking())
    {
      startAction.activity.stopSensorListener();
      startAction.activity.currentPosition = null;
      startAction.activity.startPosition = null;
      AppHelper.showToast(AppHelper.getStringRes(StringResources.could_not_connect_to_sensor));
      startAction.activity.refreshDisplay();
    }
  }
}
