/*
 * Dialog button handler whose onClick does nothing; the activity passed in is stored but never
 * read.
 */
package com.beltavio.android.maps.google;

import android.content.DialogInterface;

/**
 * Simple onClick performing nothing.
 */
class CancelSaveListener implements DialogInterface.OnClickListener {
    final GoogleMapsActivity activity;

    CancelSaveListener(GoogleMapsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        //do nothing
    }
}
