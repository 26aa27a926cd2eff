/*
 * Reads the app weblink string resource on every tap, so nothing is cached and a changed resource
 * applies from the next click. It routes the tap to AppHelper.openUrl or
 * AppHelper.openOwnStorePage.
 */
package com.beltavio.android.lbs.activities;

import android.view.View;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.lbs.ResourceIds;

/**
 * Click on the custom app logo; prefers the configured link.
 */
class AppLogoClickListener implements View.OnClickListener {
    final BELTAVIOLbsAppLauncher launcher;

    AppLogoClickListener(BELTAVIOLbsAppLauncher launcher) {
        this.launcher = launcher;
    }


    public void onClick(View v) {
        String secondaryUrl = AppHelper.getStringRes(ResourceIds.launcher_header_app_weblink);
        // A null or empty link falls back to the store page.
        if (secondaryUrl != null && !secondaryUrl.isEmpty())
            AppHelper.openUrl(secondaryUrl);
        else
            AppHelper.openOwnStorePage();
    }
}
