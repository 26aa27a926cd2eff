package com.beltavio.android.backend;

/**
 * Shows the rotation layer of the navigation view.
 */
class ShowRotationLayer
  implements Runnable
{
  final NavigationActivity activity;

  ShowRotationLayer(NavigationActivity paramNavigationActivity)
  {
    activity = paramNavigationActivity;
  }
  
  public void run()
  {
    activity.navigationView.showRotationLayer();
  }
}
