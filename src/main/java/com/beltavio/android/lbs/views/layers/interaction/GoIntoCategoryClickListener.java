/*
 * Click listener that forwards to the gallery's goIntoCategory; the view argument is not used.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.view.View;

/**
 * A click on the frame enters the category. The boolean result is ignored.
 */
class GoIntoCategoryClickListener implements View.OnClickListener {
	final PoiGallery gallery;

	GoIntoCategoryClickListener(final PoiGallery gallery) {
		this.gallery = gallery;
	}

	@Override
	public void onClick(final View view) {
		gallery.goIntoCategory();
	}
}
