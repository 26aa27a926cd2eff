package com.beltavio.android.lbs.activities;

import android.content.DialogInterface;

/**
 * Share button, added only when canShare is set: shares, then finishes.
 */
class FormSpaceManagement$5$2 implements DialogInterface.OnClickListener {
    final FormSpaceManagement$5 parent;

    FormSpaceManagement$5$2(FormSpaceManagement$5 runnable) {
        parent = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Shares first, because finishing ends the activity.
        FormSpaceManagement.shareSpace(parent.management.interest);
        parent.management.finishWithResult();
    }
}
