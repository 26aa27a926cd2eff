/*
 * Screenshot button handler for the OSM screen: each click asks the activity for a save dialog
 * through createSaveDialog and shows it.
 */
package com.beltavio.android.maps.osm;

import android.view.View;

/**
 * Click listener that shows the save dialog.
 *
 */
class ScreenshotButtonListener implements View.OnClickListener {
    final OSMActivity activity;

    ScreenshotButtonListener(OSMActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View v) {
        // A new save dialog is built on every click and shown right away.
        activity.createSaveDialog().show();
    }
}
