/*
 * Turns the callbacks of y into log lines under LbsActivity.TAG. The String-error overload and
 * onPostCompleted also open a dialog on the stored activity through LbsActivity.showMessage.
 */
package com.beltavio.android.lbs.activities;

import android.util.Log;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.lbs.ResourceIds;
import com.sromku.simple.fb.b.y;

/**
 * Callback for posting a video to Facebook. It behaves the same as the photo callback, only with
 * different log text.
 */
class FacebookAlbumPostCallback
		extends y
{

	final LbsActivity activity;

	FacebookAlbumPostCallback(LbsActivity activity)
	{
		this.activity = activity;
	}

	@SuppressWarnings("boxing")
	@Override
	public void a(Object response) {
		// The response is cast to String, so any other response type throws ClassCastException.
		onPostCompleted((String)response);
	}

	/**
	 * Failures reported as a Throwable are only logged, with no dialog.
	 */
	@Override
	public void a(Throwable throwable) {
		Log.d(LbsActivity.TAG, "Facebook video post failed. "+throwable.getMessage());
	}

	@Override
	public void a(String error) {
		Log.d(LbsActivity.TAG, "Facebook video post failed. "+error);
		// The fb_error_message string serves as the dialog title, and the received error text
		// forms the body unchanged.
		LbsActivity.showMessage(activity, AppHelper.getStringRes(ResourceIds.fb_error_message),error);
	}

	@Override
	public void a() {
		Log.d(LbsActivity.TAG,"Posting facebook video...");
	}

	/**
	 * Being public, this can also be called directly. The response text reaches only the log; the
	 * dialog always shows the fixed success title and message.
	 */
	public void onPostCompleted(String response)
	{
		Log.d(LbsActivity.TAG, "Facebook video post completed. "+response);
		LbsActivity.showMessage(activity, AppHelper.getStringRes(ResourceIds.fb_successfully_posted_title),AppHelper.getStringRes(ResourceIds.fb_successfully_posted_message));
	}
}
