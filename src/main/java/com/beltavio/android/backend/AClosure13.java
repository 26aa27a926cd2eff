package com.beltavio.android.backend;

/**
 * Shows the rotation layer of the navigation view.
 */
class AClosure13
  implements Runnable
{
  final NavigationActivity activity;

  AClosure13(NavigationActivity paramNavigationActivity)
  {
    activity = paramNavigationActivity;
  }
  
  public void run()
  {
    activity.navigationView.showRotationLayer();
  }
}
