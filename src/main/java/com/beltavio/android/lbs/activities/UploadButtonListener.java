/*
 * Click listener that collects the form id of every form on the activity's interest. It passes
 * them, with the space title and the category id, to the activity's upload service starter.
 */
package com.beltavio.android.lbs.activities;

import android.view.View;

import com.beltavio.android.lbs.poi.PoiForm;

import java.util.ArrayList;

/**
 * Upload button: resends every form of the interest, not only outdated ones.
 */
class UploadButtonListener implements View.OnClickListener {
    final FormSpaceManagement activity;

    UploadButtonListener(FormSpaceManagement management) {
        activity = management;
    }

    @Override
    public void onClick(View v) {
        ArrayList allInstanceIds = new ArrayList();
        for (PoiForm form : activity.interest.getPoiForms(false)) {
            // All forms are listed with no validity check, unlike the automatic upload in
            // onCreate.
            allInstanceIds.add(form.getFormId());
        }
        // The category id is unboxed with intValue, so getId() must return a non-null value here.
        activity.startUploadService(activity.spaceTitle, activity.interest.getCategory().getId().intValue(),
                allInstanceIds);
    }
}
