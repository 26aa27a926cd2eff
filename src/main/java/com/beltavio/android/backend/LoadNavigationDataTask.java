/*
 * Loads navigation data into the activity in stages. It blocks on the background service's
 * activity monitor until the service runs, then logs app use and reads the auto floor switch
 * setting. If the database is ready, it disposes old controls, resets the activity's control and
 * sorted-point maps, picks the active screen and registers the activity for position and control
 * updates. The outcome decides between a log line and closing the activity, which the activity's
 * fields such as controlsByScreen reflect.
 */
package com.beltavio.android.backend;

import android.util.Log;

import at.ixdavan.bauinf.control.BimControl;
import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.screen.Screen;
import at.ixdavan.bauinf.position.TrackListener;
import at.ixdavan.bauinf.utils.ApplicationState;
import at.ixdavan.bauinf.utils.ConfigRegistry;

import com.beltavio.android.backend.util.AppAnalytics;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.utils.Preferences;
import com.beltavio.android.resources.ResourceIds;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Loads the navigation data once the background service is ready; on any failure it ends by
 * calling onLoadFailed on the activity.
 */
class LoadNavigationDataTask
  implements Runnable
{
  final NavigationActivity activity;

  LoadNavigationDataTask(NavigationActivity activity)
  {
    this.activity = activity;
  }
  
  public void run()
  {
    // Stays false unless setCurrentScreen runs and returns true, so a missing or unready database,
    // or any exception, counts as a failed load.
    boolean loaded = false;
    try
    {
      // block until the background service has finished starting up
      synchronized (BackgroundService.getActivity())
      {
        while (!BackgroundService.isRunning()) {
          BackgroundService.getActivity().wait();
        }
      }
    }
    catch (InterruptedException e)
    {
      // An interrupt stops the wait early, and loading then goes on whether or not the service is
      // initialized.
      e.printStackTrace();
    }
    Log.d(NavigationActivity.TAG, NavigationActivity.TAG + " loading data");
    Log.d(NavigationActivity.TAG, NavigationActivity.TAG + " Configuring FlurryAnalytics");
    AppAnalytics.logAppInUse();
    // Read before loading, with false when the key is missing.
    activity.autoFloorSwitch = ConfigRegistry.getConfig("General").getBoolean("change_floorplan_to_current_position", false);
    // With no database or one that is not ready, the block is skipped and the failure branch below
    // runs.
    if ((ApplicationState.getDatabase() != null) && (ApplicationState.getDatabase().isReady())) {
      try
      {
        // Caches are cleared and old controls disposed before the active screen is picked, so no
        // control from an earlier load is reused.
        CadmsDB.clearCaches();
        if (activity.controlsByScreen != null)
        {
          // The map is raw, so each value is cast to BimControl before it is disposed.
          Iterator controls = activity.controlsByScreen.values().iterator();
          while (controls.hasNext()) {
            ((BimControl)controls.next()).dispose();
          }
          // Both maps are cleared together here and created together below, so they always start a
          // load empty as a pair.
          activity.controlsByScreen.clear();
          activity.sortedPointsByControl.clear();
        }
        else
        {
          activity.controlsByScreen = new HashMap();
          activity.sortedPointsByControl = new HashMap();
        }
        Screen screen = Screen.findActive();
        // Without an active screen there is nothing to show, so the load fails at once and the
        // failure branch below is skipped.
        if (screen == null)
        {
          AppHelper.showLongToast("Error: No HomeScreen set!");
          activity.closeActivity();
          return;
        }
        // The result of setCurrentScreen alone decides which log branch runs later.
        loaded = activity.setCurrentScreen(screen);
        // Listeners are added only after the screen is set, so the first position update finds an
        // active control.
        BackgroundService.getSensorAccess().addPositionListener((TrackListener)activity);
        BimControl control = activity.getActiveControl();
        if (control != null) {
          control.addListener(activity);
        }
      }
      catch (Exception e)
      {
        // The exception is only printed; loaded keeps whatever value it had reached.
        e.printStackTrace();
      }
    }
    if (loaded)
    {
      Log.i(NavigationActivity.TAG, NavigationActivity.TAG + " loaded data successfully");
    }
    else
    {
      Log.i(NavigationActivity.TAG, NavigationActivity.TAG + " loading data failed");
      try
      {
        // Waits one second before reporting the failure.
        Thread.sleep(1000L);
      }
      catch (InterruptedException e) {}
      String lastDatabaseName = AppHelper.getStringPref(Preferences.Keys.LAST_USED_DATABASE_NAME);
      // The database-not-found message is shown only when the last used database name ends in
      // ".h2.db".
      if ((lastDatabaseName != null) && (lastDatabaseName.endsWith(".h2.db"))) {
        AppHelper.showLongToast(AppHelper.getStringRes(ResourceIds.database_not_found));
      }
      // Reached on every failed load, whether or not the toast was shown.
      activity.closeActivity();
    }
  }
}
