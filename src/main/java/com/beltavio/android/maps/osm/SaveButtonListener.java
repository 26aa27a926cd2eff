/*
 * Each click passes the label "Saving big pictures" to AppHelper.showNotImplemented; no state is
 * read from or written to the stored OSMActivity.
 */
package com.beltavio.android.maps.osm;

import android.view.View;

import com.beltavio.android.backend.utils.AppHelper;

/**
 * Click listener for saving big pictures, which is not implemented.
 *
 */
class SaveButtonListener implements View.OnClickListener {
    final OSMActivity activity;

    SaveButtonListener(OSMActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View v) {
        // This button only reports that saving big pictures is not implemented and does nothing
        // else.
        AppHelper.showNotImplemented("Saving big pictures");
    }
}
