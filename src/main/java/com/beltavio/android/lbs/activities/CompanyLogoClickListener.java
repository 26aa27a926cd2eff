/*
 * Reads the company weblink string resource on each tap and passes a non-empty value to
 * AppHelper.openUrl, so a changed link applies from the next tap. Unlike AppLogoClickListener, it
 * has no store-page fallback.
 */
package com.beltavio.android.lbs.activities;

import android.view.View;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.lbs.ResourceIds;

/**
 * Click on the custom company logo.
 */
class CompanyLogoClickListener implements View.OnClickListener {
    final BELTAVIOLbsAppLauncher launcher;

    CompanyLogoClickListener(BELTAVIOLbsAppLauncher launcher) {
        this.launcher = launcher;
    }


    public void onClick(View v) {
        String secondaryUrl = AppHelper.getStringRes(ResourceIds.launcher_header_company_weblink);
        // With no link set, the click does nothing.
        if (secondaryUrl != null && !secondaryUrl.isEmpty())
            AppHelper.openUrl(secondaryUrl);
    }
}
