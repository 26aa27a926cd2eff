/*
 * Long-press handler that deletes the stored space data for the activity's interest through
 * FormSpaceManagement.deleteSpaceData. It reports the boolean outcome in a long toast.
 */
package com.beltavio.android.lbs.activities;

import android.view.View;

import com.beltavio.android.backend.utils.AppHelper;

/**
 * Debug-only long press that wipes stored space data and sync markers.
 */
class DeleteSpaceDataListener implements View.OnLongClickListener {
    final FormSpaceManagement activity;

    DeleteSpaceDataListener(FormSpaceManagement management) {
        activity = management;
    }

    @Override
    public boolean onLongClick(View v) {
        // activity.interest is read at press time, so the data removed belongs to whatever
        // interest the activity holds then.
        boolean success = FormSpaceManagement.deleteSpaceData(activity.interest);
        AppHelper.showLongToast("Previous space data " + ((success) ? "" : "not") + " deleted.");
        // Returning true consumes the event, so no click follows.
        return true;
    }
}
