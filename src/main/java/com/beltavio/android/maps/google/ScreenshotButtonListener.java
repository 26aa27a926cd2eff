/*
 * Screenshot button handler that selects the screenshot as the save target, then opens the name
 * dialog from getSaveInputDialog, which the big pic save button shares.
 */
package com.beltavio.android.maps.google;

import android.view.View;

class ScreenshotButtonListener implements View.OnClickListener {
    final GoogleMapsActivity activity;

    ScreenshotButtonListener(GoogleMapsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // show a little dialog where the user can insert the name
        activity.saveFlag = 0;
        // The flag must be set before the dialog shows, because the dialog's OK handler reads it
        // to decide to save a screenshot.
        activity.getSaveInputDialog().show();
    }
}
