/*
 * Starts tracking from the given position in three parts. An initial position update is posted to
 * the UI thread, StartTrackingTask runs on a new thread, and TrackingCompletion runs on another
 * thread that waits for it.
 */
package com.beltavio.android.backend;

import android.os.Looper;

import at.ixdavan.bauinf.utils.UtmCoordinate;

/**
 * Starts tracking on one thread while a second thread waits for it to finish.
 */
class StartPositioningTask
  implements Runnable
{
  final PositioningActivity activity;
  final UtmCoordinate position;

  StartPositioningTask(PositioningActivity activity, UtmCoordinate position)
  {
    this.activity = activity;
    this.position = position;
  }
  
  public void run()
  {
    // Looper.prepare throws if this thread already has a Looper, so this task can run only once on
    // a given thread.
    Looper.prepare();
    Thread startThread = new Thread(new StartTrackingTask(this));
    activity.runOnUiThread(new InitialPositionUpdate(this));
    startThread.start();
    // The completion thread joins the start thread, so its update runs only after the attempt has
    // finished.
    new Thread(new TrackingCompletion(this, startThread)).start();
    // The display is refreshed at once, without waiting for either thread.
    activity.refreshDisplay();
  }
}
