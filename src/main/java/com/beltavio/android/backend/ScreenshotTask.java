/*
 * Saves the navigation view as a timestamped PNG, then posts a ScreenshotResultTask to the UI
 * thread to report the outcome and restore view settings.
 */
package com.beltavio.android.backend;

import android.os.Environment;

import at.ixdavan.bauinf.io.FileUtils;
import at.ixdavan.bauinf.utils.ConfigRegistry;

import com.beltavio.android.backend.utils.AppHelper;

import java.io.File;

class ScreenshotTask
  implements Runnable
{
  final SaveScreenshotAction screenshotAction;
  /**
   * followPosition value to restore after the capture; passed on to ScreenshotResultTask.
   */
  final boolean restoreFollow;

  ScreenshotTask(SaveScreenshotAction screenshotAction, boolean restoreFollow)
  {
    this.screenshotAction = screenshotAction;
    this.restoreFollow = restoreFollow;
  }
  
  public void run()
  {
    // Locks on the navigation view so the capture cannot overlap other code synchronized on that
    // view.
    synchronized (screenshotAction.activity.navigationView)
    {
      // Directory is General's screenshots_dir, defaulting to the public Pictures folder; the name
      // prefix is the app label with spaces replaced, e.g. "My App" becomes "My_App".
      File file = FileUtils.createTimestampedFile(ConfigRegistry.getConfig("General").getFile("screenshots_dir", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()), AppHelper.getAppLabel().replace(" ", "_").trim(), "png");
      boolean saved = AppHelper.saveViewAsPng(screenshotAction.activity.navigationView, file);
      AppHelper.runOnUiThread(new ScreenshotResultTask(this, saved, file));
      return;
    }
  }
}
