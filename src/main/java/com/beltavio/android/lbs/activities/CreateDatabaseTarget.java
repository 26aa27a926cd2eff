/*
 * Implements LoadTarget so that attaching a listener starts DatabaseDetailsInput for a result,
 * using DatabaseDetailsInput.resultRequestCode, from the Activity that AppHelper holds. The answer
 * arrives in that Activity's onActivityResult, which must test for the same request code.
 */
package com.beltavio.android.lbs.activities;

import android.app.Activity;
import android.content.Intent;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.utils.imageloader.LoadTarget;
import com.beltavio.android.backend.utils.imageloader.ResultListener;

/**
 * Target of the create-database entry; opens the details input.
 */
final class CreateDatabaseTarget implements LoadTarget {
    CreateDatabaseTarget() {
    }

    /**
     * The listener is never called; the outcome returns via onActivityResult.
     */
    public void attachListener(ResultListener listener) {
        // The cast needs the helper's context to be an Activity when this runs.
        Activity activity = (Activity) AppHelper.getContext();
        activity.startActivityForResult(new Intent(activity, DatabaseDetailsInput.class),
                DatabaseDetailsInput.resultRequestCode);
    }
}
