package com.beltavio.android.lbs.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.beltavio.android.backend.utils.AppHelper;

/**
 * Forwards service progress and completion to the activity dialog, reading headline, message and
 * overall success from the result bundle.
 */
class FormSpaceManagement$ProgressReceiver extends ResultReceiver {
    private static final String progressMsgKey = "progress_msg_key";
    private static final String headlineKey = "progress_headline_key";
    private static final String overallSuccessKey = "progress_overall_success_key";
    static final int progressCode;
    static final int finishedCode;
    private FormSpaceManagement activity;

    static {
        progressCode = AppHelper.getDisplayWidth();
        // Both codes come from the same call and so are equal; the progress branch always wins and
        // finishedCode is never matched.
        finishedCode = AppHelper.getDisplayWidth();
    }

    public FormSpaceManagement$ProgressReceiver(Handler handler, FormSpaceManagement activity) {
        super(handler);
        this.activity = null;
        this.activity = activity;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // The literal keys must match the constants above and the keys the service sends.
        String headline = resultData.getString("progress_headline_key");
        String message = resultData.getString("progress_msg_key");
        // Missing success defaults to false.
        boolean overallSuccess = resultData.getBoolean("progress_overall_success_key");
        if (resultCode == progressCode) {
            activity.showProgressDialog(headline, message, false, true, overallSuccess);
        } else if (resultCode == finishedCode) {
            activity.showSyncDialog(overallSuccess);
        }

    }
}
