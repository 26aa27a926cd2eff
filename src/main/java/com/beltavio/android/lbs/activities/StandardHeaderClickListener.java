/*
 * View click listener that calls AppHelper.openOwnStorePage for any clicked view; nothing is read
 * from the view.
 */
package com.beltavio.android.lbs.activities;

import android.view.View;

import com.beltavio.android.backend.utils.AppHelper;

/**
 * Click on the standard title; opens the app's own store page.
 */
class StandardHeaderClickListener implements View.OnClickListener {
    final BELTAVIOLbsAppLauncher launcher;

    StandardHeaderClickListener(BELTAVIOLbsAppLauncher launcher) {
        this.launcher = launcher;
    }

    @Override
    public void onClick(View v) {
        // Always the store page; no link resource is read.
        AppHelper.openOwnStorePage();
    }
}
