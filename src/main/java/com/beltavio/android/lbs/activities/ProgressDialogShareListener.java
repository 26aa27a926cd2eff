/*
 * Button listener for the progress dialog built by ShowProgressDialog: on click it shares the
 * interest of that dialog's FormSpaceManagement through the static shareSpace, then finishes that
 * activity with a result.
 */
package com.beltavio.android.lbs.activities;

import android.content.DialogInterface;

/**
 * Share button, added only when canShare is set: shares, then finishes.
 */
class ProgressDialogShareListener implements DialogInterface.OnClickListener {
    final ShowProgressDialog parent;

    ProgressDialogShareListener(ShowProgressDialog runnable) {
        parent = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Shares first, because finishing ends the activity.
        FormSpaceManagement.shareSpace(parent.management.interest);
        parent.management.finishWithResult();
    }
}
