package com.beltavio.android.maps.google;

import android.view.View;

class GoogleMapsActivityClosure6 implements View.OnClickListener {
    final GoogleMapsActivity activity;

    GoogleMapsActivityClosure6(GoogleMapsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.getLocationAndCenter();
    }
}
