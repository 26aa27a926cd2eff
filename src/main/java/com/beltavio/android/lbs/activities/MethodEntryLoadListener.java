/*
 * Receives the result of loading a method entry after a tap and takes no action; the activity was
 * already finished by the tap.
 */
package com.beltavio.android.lbs.activities;

import com.beltavio.android.backend.utils.imageloader.ResultListener;

/**
 * Result of loading a method entry; nothing needs to happen.
 */
class MethodEntryLoadListener implements ResultListener {
    /**
     * The click listener that created this one.
     */
    final MethodEntryClickListener parent;

    MethodEntryLoadListener(MethodEntryClickListener parent) {
        this.parent = parent;
    }

    /**
     * The started activity handles the outcome.
     */
    public void onSuccess() {
    }

    public void onFailure() {
    }
}
