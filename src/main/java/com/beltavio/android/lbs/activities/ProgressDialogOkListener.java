/*
 * OK button of the sync progress dialog; finishes the management activity with its result.
 */
package com.beltavio.android.lbs.activities;

import android.content.DialogInterface;

/**
 * OK button: closes the activity and returns its result.
 */
class ProgressDialogOkListener implements DialogInterface.OnClickListener {
    /**
     * Gives access to the management activity through parent.management.
     */
    final ShowProgressDialog parent;

    ProgressDialogOkListener(ShowProgressDialog runnable) {
        parent = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Also cancels the sync service through finishWithResult.
        parent.management.finishWithResult();
    }
}
