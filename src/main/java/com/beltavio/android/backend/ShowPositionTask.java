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

  ShowPositionTask(NavigationActivity paramNavigationActivity, UtmCoordinate paramUtmCoordinate)
  {
    activity = paramNavigationActivity;
    position = paramUtmCoordinate;
  }
  
  public void run()
  {
    activity.navigationView.showPosition(position);
  }
}
