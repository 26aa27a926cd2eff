/*
 * Click listener that passes the FormSpaceManagement's interest field to the static shareSpace,
 * reading that field at click time rather than at construction.
 */
package com.beltavio.android.lbs.activities;

import android.view.View;

/**
 * Share button: shares the cached space of this activity's interest.
 */
class ShareButtonListener implements View.OnClickListener {
    final FormSpaceManagement activity;

    ShareButtonListener(FormSpaceManagement management) {
        activity = management;
    }

    @Override
    public void onClick(View v) {
        FormSpaceManagement.shareSpace(activity.interest);
    }
}
