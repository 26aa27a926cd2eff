/*
 * Click handler whose only work is to call finishWithResult on the FormSpaceManagement it was
 * built with, so the content of the result is decided there.
 */
package com.beltavio.android.lbs.activities;

import android.view.View;

/**
 * Close button: finishes with the interest's category as result.
 */
class CloseButtonListener implements View.OnClickListener {
    final FormSpaceManagement activity;

    CloseButtonListener(FormSpaceManagement management) {
        activity = management;
    }

    @Override
    public void onClick(View v) {
        activity.finishWithResult();
    }
}
