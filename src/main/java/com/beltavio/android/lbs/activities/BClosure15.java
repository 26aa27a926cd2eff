package com.beltavio.android.lbs.activities;

import android.util.Log;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.lbs.ResourceIds;
import com.sromku.simple.fb.Permission$Type;
import com.sromku.simple.fb.b.p;

/**
 * Facebook login callback. On login, onDone runs on the UI thread. Every error path shows a dialog
 * and onDone never runs.
 */
class BClosure15
		implements p
{

	final AionNavLbsActivity activity;
	final Runnable onDone;

	BClosure15(AionNavLbsActivity activity, Runnable onDone) {
		this.activity = activity;
		this.onDone = onDone;
	}

	@Override
	public void a(final String string) {
		Log.w(AionNavLbsActivity.TAG,"Failed to login");
		AionNavLbsActivity.access$4400(activity, AppHelper.getStringRes(ResourceIds.fb_error_title),AppHelper.getStringRes(ResourceIds.fb_not_logged_in));
	}

	@Override
	public void a(Throwable throwable) {
		Log.e(AionNavLbsActivity.TAG,"Bad thing happened", throwable);
		AionNavLbsActivity.access$4400(activity, AppHelper.getStringRes(ResourceIds.fb_error_title),AppHelper.getStringRes(ResourceIds.fb_error_message));
	}

	@Override
	public void a() {
		Log.d(AionNavLbsActivity.TAG,"Logging in...");
	}

	@Override
	public void b() {
		Log.d(AionNavLbsActivity.TAG,"Logged in");
		AppHelper.runOnUiThread(onDone);
	}

	@Override
	public void a(Permission$Type permissionType) {
		Log.d(AionNavLbsActivity.TAG,"User did not accept permissions: "+permissionType.name());
		AionNavLbsActivity.access$4400(activity, AppHelper.getStringRes(ResourceIds.fb_error_title),AppHelper.getStringRes(ResourceIds.fb_error_message));
	}
}
