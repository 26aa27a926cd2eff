package com.beltavio.android.lbs.activities;

import android.view.View;

import com.beltavio.android.backend.utils.AppHelper;

/**
 * Click on the standard title; opens the app's own store page.
 */
class BELTAVIOLbsAppLauncher$1 implements View.OnClickListener {
    final BELTAVIOLbsAppLauncher this$0;

    BELTAVIOLbsAppLauncher$1(BELTAVIOLbsAppLauncher this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onClick(View v) {
        // Always the store page; no link resource is read.
        AppHelper.openOwnStorePage();
    }
}
