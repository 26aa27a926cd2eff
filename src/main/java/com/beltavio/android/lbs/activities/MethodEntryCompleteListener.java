/*
 * Receives the result of completing a method entry after a long press and takes no action on
 * either outcome.
 */
package com.beltavio.android.lbs.activities;

import com.beltavio.android.backend.utils.imageloader.ResultListener;

/**
 * Result of completing a method entry; nothing needs to happen.
 */
class MethodEntryCompleteListener implements ResultListener {
    /**
     * The long-click listener that created this one.
     */
    final MethodEntryLongClickListener parent;

    MethodEntryCompleteListener(MethodEntryLongClickListener parent) {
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
