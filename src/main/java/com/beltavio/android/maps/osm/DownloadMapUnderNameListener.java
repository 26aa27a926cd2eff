/*
 * Dialog button handler that forwards the text of the EditText it was built with to
 * OSMActivity.downloadMap. Nothing is checked or changed here, so the name reaches downloadMap
 * exactly as the field holds it.
 */
package com.beltavio.android.maps.osm;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * This is a bridge class for the alert window.
 *
 */
class DownloadMapUnderNameListener implements DialogInterface.OnClickListener {
    final OSMActivity activity;
    final EditText textInput;

    DownloadMapUnderNameListener(OSMActivity activity, EditText text) {
        this.activity = activity;
        this.textInput = text;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // The field text is read at click time, so whatever the user typed last is passed to
        // downloadMap, including an empty string.
        String text = this.textInput.getText().toString();
        this.activity.downloadMap(text);
    }
}
