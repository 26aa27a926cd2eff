/*
 * Dialog button handler for the OSM screen whose onClick is empty; the stored activity is never
 * read.
 */
package com.beltavio.android.maps.osm;

import android.content.DialogInterface;

/**
 * This is a bridge class for the alert window.
 *
 */
class CancelSaveListener implements DialogInterface.OnClickListener {
    final OSMActivity activity;

    CancelSaveListener(OSMActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) { }
}
