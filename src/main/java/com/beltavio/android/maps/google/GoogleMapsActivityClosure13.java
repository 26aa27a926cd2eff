package com.beltavio.android.maps.google;

import android.content.DialogInterface;

/**
 * Simple onClick performing nothing.
 */
class GoogleMapsActivityClosure13 implements DialogInterface.OnClickListener {
    final GoogleMapsActivity activity;

    GoogleMapsActivityClosure13(GoogleMapsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        //do nothing
    }
}
