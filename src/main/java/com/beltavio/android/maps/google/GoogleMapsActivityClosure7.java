package com.beltavio.android.maps.google;

import android.view.View;

class GoogleMapsActivityClosure7 implements View.OnClickListener {
    final GoogleMapsActivity activity;

    GoogleMapsActivityClosure7(GoogleMapsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.satelliteViewFlag = !activity.satelliteViewFlag;
        activity.mapView.setSatellite(activity.satelliteViewFlag);
    }
}
