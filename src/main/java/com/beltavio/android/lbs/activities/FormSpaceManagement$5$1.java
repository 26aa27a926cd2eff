package com.beltavio.android.lbs.activities;

import android.content.DialogInterface;

/**
 * OK button: closes the activity and returns its result.
 */
class FormSpaceManagement$5$1 implements DialogInterface.OnClickListener {
    final FormSpaceManagement$5 parent;

    FormSpaceManagement$5$1(FormSpaceManagement$5 runnable) {
        parent = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Also cancels the sync service through finishWithResult.
        parent.management.finishWithResult();
    }
}
