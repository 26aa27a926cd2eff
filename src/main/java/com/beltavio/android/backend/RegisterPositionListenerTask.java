/*
 * Blocks on the monitor of BackgroundService.getActivity until isRunning is true, then adds the
 * positioning activity to the service's sensor access as a listener. The wait ends only when that
 * object is notified, so the service must notify it once it is running.
 */
package com.beltavio.android.backend;

import android.util.Log;

import com.beltavio.android.backend.backendAccess.SensorPositionListener;

/**
 * Registers the positioning activity as a sensor position listener once the background service is
 * ready.
 */
class RegisterPositionListenerTask
  implements Runnable
{
  final PositioningActivity activity;

  RegisterPositionListenerTask(PositioningActivity activity)
  {
    this.activity = activity;
  }
  
  public void run()
  {
    // block until the background service has finished starting up
    synchronized (BackgroundService.getActivity())
    {
      while (!BackgroundService.isRunning()) {
        try
        {
          // Interrupts are swallowed and the wait goes on, so registration only happens after
          // initialization.
          BackgroundService.getActivity().wait();
        }
        catch (InterruptedException e)
        {
          e.printStackTrace();
        }
      }
    }
    // The cast throws ClassCastException unless the activity implements SensorPositionListener.
    BackgroundService.getSensorAccess().addListener((SensorPositionListener)activity);
    Log.d(PositioningActivity.LOG_TAG, PositioningActivity.LOG_TAG + " registered as PositionObserver");
  }
}
