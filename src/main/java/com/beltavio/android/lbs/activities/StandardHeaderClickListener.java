package com.beltavio.android.lbs.activities;

import android.view.View;

import com.beltavio.android.backend.utils.AppHelper;

/**
 * Click on the standard title; opens the app's own store page.
 */
class StandardHeaderClickListener implements View.OnClickListener {
    final BELTAVIOLbsAppLauncher this$0;

    StandardHeaderClickListener(BELTAVIOLbsAppLauncher this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onClick(View v) {
        // Always the store page; no link resource is read.
        AppHelper.openOwnStorePage();
    }
}
