package com.beltavio.android.lbs.activities;

import android.view.View;

/**
 * Share button: shares the cached space of this activity's interest.
 */
class FormSpaceManagement$2 implements View.OnClickListener {
    final FormSpaceManagement activity;

    FormSpaceManagement$2(FormSpaceManagement management) {
        activity = management;
    }

    @Override
    public void onClick(View v) {
        FormSpaceManagement.shareSpace(activity.interest);
    }
}
