/*
 * Receives the result of loading a function entry after a tap. On success, a file-based entry
 * opens the database recorded as last used; other entries and failures cause no action.
 */
package com.beltavio.android.lbs.activities;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.utils.Preferences;
import com.beltavio.android.backend.utils.imageloader.FileImageRequest;
import com.beltavio.android.backend.utils.imageloader.ImageRequest;
import com.beltavio.android.backend.utils.imageloader.ResultListener;

/**
 * Result of loading a function entry; opens the app when a database was loaded.
 */
class FunctionEntryLoadListener implements ResultListener {
    /**
     * Gives access to the launcher through parent.launcher.
     */
    final FunctionEntryClickListener parent;
    /**
     * The loaded entry; its runtime type decides whether a database is opened.
     */
    final ImageRequest item;

    FunctionEntryLoadListener(FunctionEntryClickListener parent, ImageRequest item) {
        this.parent = parent;
        this.item = item;
    }

    public void onSuccess() {
        // Other entry kinds finish without opening anything.
        if (this.item instanceof FileImageRequest) {
            // The database name comes from the preference the load stored, not from the entry.
            this.parent.launcher.openDatabase(AppHelper.getStringPref(Preferences.Keys.LAST_USED_DATABASE_NAME));
        }
    }

    /**
     * A failed load needs no reaction from the launcher.
     */
    public void onFailure() {
    }
}
