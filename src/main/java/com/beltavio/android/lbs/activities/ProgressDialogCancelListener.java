/*
 * Cancel button of the sync progress dialog; stops the background sync service and then finishes
 * the management activity with its result.
 */
package com.beltavio.android.lbs.activities;

import android.content.DialogInterface;

/**
 * Cancel button: stops the running sync, then closes the activity.
 */
class ProgressDialogCancelListener implements DialogInterface.OnClickListener {
    /**
     * Gives access to the management activity through parent.management.
     */
    final ShowProgressDialog parent;

    ProgressDialogCancelListener(ShowProgressDialog runnable) {
        parent = runnable;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // finishWithResult cancels again; the extra call is harmless here.
        FormSpaceManagement.SpaceSyncBackgroundService.cancel();
        parent.management.finishWithResult();
    }
}
