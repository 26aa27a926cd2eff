package com.beltavio.android.maps.osm;

import android.content.DialogInterface;

/**
 * This is a bridge class for the alert window.
 *
 */
class OSMActivity$6 implements DialogInterface.OnClickListener {
    final OSMActivity activity;

    OSMActivity$6(OSMActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) { }
}
