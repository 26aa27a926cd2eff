/*
 * Reads SHOW_ROUTE_ON_ALL_FLOORS, stores its negation and refreshes the display, so the route is
 * drawn with the new setting.
 */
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

  ToggleRouteOnAllFloors(NavigationActivity activity)
  {
    this.activity = activity;
  }
  
  public void run()
  {
    Boolean storedValue = AppHelper.getBooleanPref(Preferences.Keys.SHOW_ROUTE_ON_ALL_FLOORS);
    Boolean showOnAllFloors = storedValue;
    // An unset preference counts as false, so the first toggle turns it on.
    if (storedValue == null) {
      showOnAllFloors = Boolean.valueOf(false);
    }
    // A stored true becomes false, and a stored false or unset value becomes true; the new value
    // is saved before the redraw.
    AppHelper.setBooleanPref(Preferences.Keys.SHOW_ROUTE_ON_ALL_FLOORS, !showOnAllFloors.booleanValue());
    activity.refreshDisplay();
  }
}
