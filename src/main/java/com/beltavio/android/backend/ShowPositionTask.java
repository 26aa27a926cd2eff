/*
 * Runnable that holds one UTM position, fixed at construction, and passes it to the navigation
 * view's showPosition when run.
 */
package com.beltavio.android.backend;

import at.ixdavan.bauinf.utils.UtmCoordinate;

/**
 * Shows the given position in the navigation view.
 */
class ShowPositionTask
  implements Runnable
{
  final NavigationActivity activity;
  final UtmCoordinate position;

  ShowPositionTask(NavigationActivity activity, UtmCoordinate position)
  {
    this.activity = activity;
    this.position = position;
  }
  
  public void run()
  {
    activity.navigationView.showPosition(position);
  }
}
