package com.beltavio.android.backend;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.utils.Preferences;

/**
 * Toggles the show-route-on-all-floors preference, then redraws.
 */
class ToggleRouteOnAllFloors
  implements Runnable
{
  final NavigationActivity activity;

  ToggleRouteOnAllFloors(NavigationActivity paramNavigationActivity)
  {
    activity = paramNavigationActivity;
  }
  
  public void run()
  {
    Boolean localBoolean1 = AppHelper.getBooleanPref(Preferences.Keys.SHOW_ROUTE_ON_ALL_FLOORS);
    Boolean localBoolean2 = localBoolean1;
    // An unset preference counts as false, so the first toggle turns it on.
    if (localBoolean1 == null) {
      localBoolean2 = Boolean.valueOf(false);
    }
    AppHelper.setBooleanPref(Preferences.Keys.SHOW_ROUTE_ON_ALL_FLOORS, !localBoolean2.booleanValue());
    activity.refreshDisplay();
  }
}
