package com.beltavio.android.backend;

import at.ixdavan.bauinf.utils.UtmCoordinate;

/**
 * Shows the given position in the navigation view.
 */
class AClosure10
  implements Runnable
{
  final NavigationActivity activity;
  final UtmCoordinate position;

  AClosure10(NavigationActivity paramNavigationActivity, UtmCoordinate paramUtmCoordinate)
  {
    activity = paramNavigationActivity;
    position = paramUtmCoordinate;
  }
  
  public void run()
  {
    activity.navigationView.showPosition(position);
  }
}
