package com.beltavio.android.lbs.activities;

import android.view.View;

/**
 * Close button: finishes with the interest's category as result.
 */
class FormSpaceManagement$1 implements View.OnClickListener {
    final FormSpaceManagement activity;

    FormSpaceManagement$1(FormSpaceManagement management) {
        activity = management;
    }

    @Override
    public void onClick(View v) {
        activity.finishWithResult();
    }
}
