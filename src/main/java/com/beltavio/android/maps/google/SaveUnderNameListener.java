/*
 * OK handler of the shared name dialog: at click time it reads the typed name and calls one of the
 * activity's two save methods.
 */
package com.beltavio.android.maps.google;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Saves the screenshot or the big pic under the name the user entered.
 */
class SaveUnderNameListener implements DialogInterface.OnClickListener {
    final GoogleMapsActivity activity;
    /**
     * Given by the caller; only its current text is used.
     */
    final EditText input;

    SaveUnderNameListener(GoogleMapsActivity activity, EditText text) {
        this.activity = activity;
        input = text;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // The name is passed as typed, with no trimming or empty check.
        String name = input.getText().toString();
        // saveFlag picks the target: 0 (set by the screenshot button) saves a screenshot, 1 (set
        // by the big pic button) saves the big pic; any other value saves nothing.
        if (activity.saveFlag == 0) {
            activity.saveScreenshotToDb(name);
        }
        if (activity.saveFlag == 1) {
            activity.saveBigPicToDb(name);
        }
    }
}
