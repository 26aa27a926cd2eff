/*
 * Runnable that prepares the LbsViewController for one screen. It resets overlays and menus,
 * settles the allowed view modes, picks the mode to show and switches the controller to the
 * matching layout, then shows the initial POI. The chosen mode is cached per screen in
 * activity.viewModeByScreen, so only the first run for a screen consults its default. Later runs
 * reuse the cached mode even if the allowed set no longer contains it.
 */
package com.beltavio.android.lbs.activities;

import android.util.Log;

import at.ixdavan.bauinf.db.screen.Screen;
import at.ixdavan.bauinf.db.screen.ScreenProperties;

import com.beltavio.android.lbs.views.LbsViewController;

import java.util.EnumSet;

/**
 * Applies a screen's view mode to the controller and then moves to the initial POI.
 */
class ApplyScreenViewMode
  implements Runnable
{
  final LbsActivity activity;
  final Screen screen;

  ApplyScreenViewMode(LbsActivity activity, Screen screen)
  {
    this.activity = activity;
    this.screen = screen;
  }

  @Override
public void run()
  {
    // Overlays are reset first, and the controller this returns is the one every later step
    // configures.
    LbsViewController controller = activity.resetOverlays();
    EnumSet<ScreenProperties.ViewMode> modes = screen.getProperties().getAllowedViewModes();
    // An empty set of allowed modes is filled with all three modes. The set is changed in place,
    // so the screen's own properties may change with it.
    if (modes.size() == 0) {
      Log.e(LbsActivity.TAG, "Error: Allowed view modes not set on screen " + screen.getProperties().getName() + ". Allowing all for consistancy.");
      modes.add(ScreenProperties.ViewMode.FULL_IMAGE);
      modes.add(ScreenProperties.ViewMode.LIST);
      modes.add(ScreenProperties.ViewMode.SPLIT);
    }
    controller.setAllowedViewModes(modes);
    controller.resetMenus();
    // A mode chosen earlier for this screen takes priority over the screen's default.
    ScreenProperties.ViewMode viewMode = activity.viewModeByScreen.get(screen);
    if (viewMode == null) {
      viewMode = screen.getProperties().getDefaultViewMode();
      // If the default is not allowed, the first mode the set iterates over is used instead.
      if (!modes.contains(viewMode)) {
        // EnumSet iterates in declaration order, so this picks the earliest-declared allowed mode.
        for (ScreenProperties.ViewMode vm : modes) {
          viewMode = vm;
          break;
        }
      }
      // Falls back to SPLIT when neither the default nor the allowed set gave a mode.
      if (viewMode == null) {
        viewMode = ScreenProperties.ViewMode.SPLIT;
      }
      // Remembered so that the screen reopens in the same mode later.
      activity.viewModeByScreen.put(screen, viewMode);
    }
    // The mapping is not name for name: FULL_IMAGE calls showFullMapScreen, LIST calls
    // showSplitScreen and SPLIT calls showMapScreen. Keep these branches in step with the
    // controller's methods when changing either.
    if (viewMode.equals(ScreenProperties.ViewMode.FULL_IMAGE))
      controller.showFullMapScreen();
    else if (viewMode.equals(ScreenProperties.ViewMode.LIST))
      controller.showSplitScreen();
    else if (viewMode.equals(ScreenProperties.ViewMode.SPLIT)) {
      controller.showMapScreen();
    }
    controller.updateMenus(false);
    // Redraws after 100 ms instead of at once, after the screen switch above.
    controller.postInvalidateDelayed(100L);
    activity.showInitialPoi();
  }
}
