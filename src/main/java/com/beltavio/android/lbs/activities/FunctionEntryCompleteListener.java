/*
 * Receives the result of completing a function entry after a long press and refreshes the
 * launcher's grids on success.
 */
package com.beltavio.android.lbs.activities;

import com.beltavio.android.backend.utils.imageloader.ResultListener;

/**
 * Result of completing a function entry.
 */
class FunctionEntryCompleteListener implements ResultListener {
    /**
     * Gives access to the launcher through parent.launcher.
     */
    final FunctionEntryLongClickListener parent;

    FunctionEntryCompleteListener(FunctionEntryLongClickListener parent) {
        this.parent = parent;
    }

    public void onSuccess() {
        // Rebuilds the grids so the completed action shows.
        this.parent.launcher.buildAppGrids();
    }

    /**
     * A failure leaves the grids as they are.
     */
    public void onFailure() {
    }
}
