/*
 * Implements q by logging each call under LbsActivity.TAG. Only b() goes further and shows a
 * dialog with the fb_post_title and fb_logout strings on the stored activity.
 */
package com.beltavio.android.lbs.activities;

import android.util.Log;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.lbs.ResourceIds;
import com.sromku.simple.fb.b.q;

/**
 * Facebook logout callback. Only a completed logout is shown to the user. Failures are only
 * logged.
 */
class FacebookLogoutCallback
	implements q
{

	final LbsActivity activity;

	FacebookLogoutCallback(LbsActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void a(final String reason) {
		Log.w(LbsActivity.TAG,"Failed to logout");
	}

	@Override
	public void a(Throwable throwable) {
		// Logs the Throwable at error level with its stack trace, unlike the String overload
		// above, which writes only a fixed warning.
		Log.e(LbsActivity.TAG,"Bad thing happened", throwable);
	}

	@Override
	public void a() {
		Log.d(LbsActivity.TAG,"Logging out...");
	}

	@Override
	public void b() {
		Log.d(LbsActivity.TAG,"Logged out");
		LbsActivity.showMessage(activity, AppHelper.getStringRes(ResourceIds.fb_post_title),AppHelper.getStringRes(ResourceIds.fb_logout));
	}
}
