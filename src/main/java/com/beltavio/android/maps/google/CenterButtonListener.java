/*
 * Button handler that passes each click straight to the activity's getLocationAndCenter and keeps
 * no state but the activity reference.
 */
package com.beltavio.android.maps.google;

import android.view.View;

class CenterButtonListener implements View.OnClickListener {
    final GoogleMapsActivity activity;

    CenterButtonListener(GoogleMapsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.getLocationAndCenter();
    }
}
