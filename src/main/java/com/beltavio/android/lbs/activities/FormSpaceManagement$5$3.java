package com.beltavio.android.lbs.activities;

import android.content.DialogInterface;

/**
 * Cancel button: stops the running sync, then closes the activity.
 */
class FormSpaceManagement$5$3 implements DialogInterface.OnClickListener {
    final FormSpaceManagement$5 parent;

    FormSpaceManagement$5$3(FormSpaceManagement$5 runnable) {
        parent = runnable;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // finishWithResult cancels again; the extra call is harmless here.
        FormSpaceManagement.SpaceSyncBackgroundService.cancel();
        parent.management.finishWithResult();
    }
}
