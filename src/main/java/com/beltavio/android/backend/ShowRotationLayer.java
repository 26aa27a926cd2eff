/*
 * Runnable wrapper around the navigation view's showRotationLayer, so the call can be scheduled as
 * a task.
 */
package com.beltavio.android.backend;

/**
 * Shows the rotation layer of the navigation view.
 */
class ShowRotationLayer
  implements Runnable
{
  final NavigationActivity activity;

  ShowRotationLayer(NavigationActivity activity)
  {
    this.activity = activity;
  }
  
  public void run()
  {
    activity.navigationView.showRotationLayer();
  }
}
