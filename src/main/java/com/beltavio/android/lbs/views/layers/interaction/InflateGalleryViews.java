/*
 * UI-thread step that adds the inflated poi_gallery layout to the gallery of a
 * WaitForDatabaseTask, only when initialization succeeded.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.content.Context;
import android.view.LayoutInflater;

import com.beltavio.android.lbs.Layouts;

/**
 * Inflates the gallery layout on the UI thread after startup.
 */
class InflateGalleryViews implements Runnable {
	final WaitForDatabaseTask task;

	final boolean initSuccess;

	InflateGalleryViews(final WaitForDatabaseTask task, final boolean initSuccess) {
		this.task = task;
		this.initSuccess = initSuccess;
	}

	@Override
	public void run() {
		// On failure nothing is inflated, so initViews never runs and the gallery's fields stay
		// null.
		if (initSuccess) {
			final LayoutInflater inflater = (LayoutInflater) task.gallery.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with a null root, so the XML root's layout params are not applied; addView
			// gives the child default params.
			task.gallery.addView(inflater.inflate(Layouts.poi_gallery, null));
			// initViews is called only after the inflated layout is attached to the gallery.
			task.gallery.initViews();
			// The gallery does not draw itself; its content is rendered through drawLayer.
			task.gallery.setWillNotDraw(true);
		}
	}
}
