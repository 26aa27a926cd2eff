/*
 * Each click flips the activity's satelliteViewFlag and applies the new value to the map, so the
 * flag and the map mode change together.
 */
package com.beltavio.android.maps.google;

import android.view.View;

class ToggleSatelliteView implements View.OnClickListener {
    final GoogleMapsActivity activity;

    ToggleSatelliteView(GoogleMapsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.satelliteViewFlag = !activity.satelliteViewFlag;
        activity.mapView.setSatellite(activity.satelliteViewFlag);
    }
}
