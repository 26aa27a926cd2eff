/*
 * Click listener that shows the activity's info screen. It chains setInfoScreenVisibility(true)
 * onto the controller resetOverlays returns, so every click resets the overlays first.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.view.View;

/**
 * Opens the info screen after resetOverlays, whose returned object takes the visibility call.
 */
class ShowPoiDetailsListener implements View.OnClickListener {
	final PoiGallery gallery;

	ShowPoiDetailsListener(final PoiGallery gallery) {
		this.gallery = gallery;
	}

	@Override
	public void onClick(final View view) {
		// Overlays are reset first, so only the info screen remains shown.
		gallery.activity.resetOverlays().setInfoScreenVisibility(true);
	}
}
