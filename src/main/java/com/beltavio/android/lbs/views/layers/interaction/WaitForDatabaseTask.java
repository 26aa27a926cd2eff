/*
 * Runnable meant for a background thread. It blocks in DatabaseManager.waitForStartup, then posts
 * InflateGalleryViews with the startup result to the UI thread.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import com.beltavio.android.backend.backendAccess.DatabaseManager;
import com.beltavio.android.backend.utils.AppHelper;

/**
 * Background task that blocks until the database has started, then hands the result to the UI
 * thread.
 */
class WaitForDatabaseTask implements Runnable {
	final PoiGallery gallery;

	WaitForDatabaseTask(final PoiGallery gallery) {
		this.gallery = gallery;
	}

	@Override
	public void run() {
		// Blocks the calling thread until startup ends, so running this on the UI thread would
		// freeze it.
		final boolean initSuccess = DatabaseManager.waitForStartup();
		// The views must be inflated on the UI thread, so the result is posted there instead of
		// being applied here.
		AppHelper.runOnUiThread(new InflateGalleryViews(this, initSuccess));
	}
}
