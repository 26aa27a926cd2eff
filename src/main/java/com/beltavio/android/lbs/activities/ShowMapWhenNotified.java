package com.beltavio.android.lbs.activities;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.lbs.views.LbsViewController;

/**
 * Runnable for a background thread: it waits on the activity's lock object until other code
 * notifies that lock, then posts a UI-thread task that switches the activity's navigation view to
 * the map screen. Run on the UI thread, the wait would block that thread until the notify comes.
 */
class ShowMapWhenNotified
  implements Runnable
{
  final LbsActivity activity;

  ShowMapWhenNotified(LbsActivity activity)
  {
    this.activity = activity;
  }

  @Override
public void run()
  {
    // Blocks this thread until another thread calls notify on the activity lock. An interrupt is
    // only logged and the map is shown anyway.
    synchronized (activity.lock) {
      try {
        activity.lock.wait();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }

      // View changes must run on the UI thread, not on this waiting thread.
      AppHelper.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          ((LbsViewController)activity.navigationView).showMapScreen();
        }
      });
    }
  }
}
