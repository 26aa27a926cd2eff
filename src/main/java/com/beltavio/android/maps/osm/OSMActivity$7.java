package com.beltavio.android.maps.osm;

import android.view.View;

/**
 * Click listener that shows the save dialog.
 *
 */
class OSMActivity$7 implements View.OnClickListener {
    final OSMActivity activity;

    OSMActivity$7(OSMActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View v) {
        // A new save dialog is built on every click and shown right away.
        activity.createSaveDialog().show();
    }
}
