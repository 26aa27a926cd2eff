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
    final FunctionEntryClickListener this$1;
    final ImageRequest val$item;

    FunctionEntryLoadListener(FunctionEntryClickListener this$1, ImageRequest imageRequest) {
        this.this$1 = this$1;
        this.val$item = imageRequest;
    }

    public void onSuccess() {
        // Other entry kinds finish without opening anything.
        if (this.val$item instanceof FileImageRequest) {
            // The database name comes from the preference the load stored, not from the entry.
            this.this$1.this$0.openDatabase(AppHelper.getStringPref(Preferences.Keys.LAST_USED_DATABASE_NAME));
        }
    }

    /**
     * A failed load needs no reaction from the launcher.
     */
    public void onFailure() {
    }
}
