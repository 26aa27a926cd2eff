/*
 * Turns off following and turns on the view's drawing cache on the calling thread. It then starts
 * ScreenshotTask on a background thread and passes it the previous follow state.
 */
package com.beltavio.android.backend;

import com.beltavio.android.backend.utils.AppHelper;

/**
 * Starts a screenshot of the navigation view.
 */
class SaveScreenshotAction
  implements Runnable
{
  final NavigationActivity activity;

  SaveScreenshotAction(NavigationActivity activity)
  {
    this.activity = activity;
  }
  
  public void run()
  {
    // following is suspended while the screenshot is taken and restored afterwards
    boolean wasFollowing = activity.followPosition;
    activity.followPosition = false;
    // The drawing cache stays on until ScreenshotResultTask turns it off.
    activity.navigationView.setDrawingCacheEnabled(true);
    AppHelper.runBackgroundTask(new ScreenshotTask(this, wasFollowing));
  }
}
