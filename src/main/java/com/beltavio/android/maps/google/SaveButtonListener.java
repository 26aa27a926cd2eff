/*
 * Big pic save button handler: it marks the big pic as the save target on the activity, then opens
 * the shared name dialog.
 */
package com.beltavio.android.maps.google;

import android.view.View;

class SaveButtonListener implements View.OnClickListener {
    final GoogleMapsActivity activity;

    SaveButtonListener(GoogleMapsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.saveFlag = 1;
        // Flag 1 makes the shared name dialog save the big pic instead of a screenshot.
        activity.getSaveInputDialog().show();
    }
}
