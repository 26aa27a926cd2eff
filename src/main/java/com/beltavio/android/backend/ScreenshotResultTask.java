/*
 * Shows a long toast and writes a debug log, both naming the file path, choosing the saved or
 * failed message from the outcome.
 */
package com.beltavio.android.backend;

import android.util.Log;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.resources.ResourceIds;

import java.io.File;

/**
 * Runs on the UI thread after a screenshot: it reports the result and undoes what SaveScreenshotAction
 * changed.
 */
class ScreenshotResultTask
  implements Runnable
{
  final ScreenshotTask screenshotTask;
  /**
   * Outcome of saveViewAsPng; true selects the saved_to message, false the save_failed one.
   */
  final boolean saved;
  final File file;

  ScreenshotResultTask(ScreenshotTask screenshotTask, boolean saved, File file)
  {
    this.screenshotTask = screenshotTask;
    this.saved = saved;
    this.file = file;
  }
  
  public void run()
  {
    if (saved)
    {
      AppHelper.showLongToast(AppHelper.getStringRes(ResourceIds.saved_to) + file.getAbsolutePath());
      Log.d(NavigationActivity.TAG, "Screenshot saved to " + file.getAbsolutePath());
    }
    else
    {
      AppHelper.showLongToast(AppHelper.getStringRes(ResourceIds.save_failed) + file.getAbsolutePath());
      Log.d(NavigationActivity.TAG, "Screenshot not saved to " + file.getAbsolutePath());
    }
    // Turns the view's drawing cache off again and puts followPosition back to the value
    // ScreenshotTask captured before the screenshot began.
    screenshotTask.screenshotAction.activity.navigationView.setDrawingCacheEnabled(false);
    screenshotTask.screenshotAction.activity.followPosition = screenshotTask.restoreFollow;
  }
}
