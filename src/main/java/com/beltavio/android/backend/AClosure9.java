package com.beltavio.android.backend;

/**
 * Asks the navigation view to redraw; postInvalidate can be called from any thread.
 */
class AClosure9
  implements Runnable
{
  final NavigationActivity activity;

  AClosure9(NavigationActivity paramNavigationActivity)
  {
    activity = paramNavigationActivity;
  }
  
  public void run()
  {
    activity.navigationView.postInvalidate();
  }
}
