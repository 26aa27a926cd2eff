/*
 * Implements p to link login outcomes to the LbsActivity. b() hands onDone to
 * AppHelper.runOnUiThread. The String, Throwable and Permission.Type overloads of a log and show
 * an error dialog, and a() only logs.
 */
package com.beltavio.android.lbs.activities;

import android.util.Log;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.lbs.ResourceIds;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.b.p;

/**
 * Facebook login callback. On login, onDone runs on the UI thread. Every error path shows a dialog
 * and onDone never runs.
 */
class FacebookLoginCallback
		implements p
{

	final LbsActivity activity;
	final Runnable onDone;

	FacebookLoginCallback(LbsActivity activity, Runnable onDone) {
		this.activity = activity;
		this.onDone = onDone;
	}

	@Override
	public void a(final String string) {
		Log.w(LbsActivity.TAG,"Failed to login");
		LbsActivity.showMessage(activity, AppHelper.getStringRes(ResourceIds.fb_error_title),AppHelper.getStringRes(ResourceIds.fb_not_logged_in));
	}

	@Override
	public void a(Throwable throwable) {
		// Logs at error level with the stack trace and shows the generic fb_error_message text,
		// the same dialog a refused permission produces.
		Log.e(LbsActivity.TAG,"Bad thing happened", throwable);
		LbsActivity.showMessage(activity, AppHelper.getStringRes(ResourceIds.fb_error_title),AppHelper.getStringRes(ResourceIds.fb_error_message));
	}

	@Override
	public void a() {
		Log.d(LbsActivity.TAG,"Logging in...");
	}

	@Override
	public void b() {
		Log.d(LbsActivity.TAG,"Logged in");
		AppHelper.runOnUiThread(onDone);
	}

	@Override
	public void a(Permission.Type permissionType) {
		// permissionType must be non-null, since its name() is read for the log line.
		Log.d(LbsActivity.TAG,"User did not accept permissions: "+permissionType.name());
		LbsActivity.showMessage(activity, AppHelper.getStringRes(ResourceIds.fb_error_title),AppHelper.getStringRes(ResourceIds.fb_error_message));
	}
}
