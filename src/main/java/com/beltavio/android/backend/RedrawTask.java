/*
 * Runnable wrapper so that a redraw of the activity's navigation view can be scheduled like any
 * other task.
 */
package com.beltavio.android.backend;

/**
 * Asks the navigation view to redraw; postInvalidate can be called from any thread.
 */
class RedrawTask
  implements Runnable
{
  final NavigationActivity activity;

  RedrawTask(NavigationActivity activity)
  {
    this.activity = activity;
  }
  
  public void run()
  {
    activity.navigationView.postInvalidate();
  }
}
