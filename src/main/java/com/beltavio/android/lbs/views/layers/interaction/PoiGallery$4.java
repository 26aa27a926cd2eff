package com.beltavio.android.lbs.views.layers.interaction;

import android.view.View;

/**
 * A click on the frame enters the category. The boolean result is ignored.
 */
class PoiGallery$4 implements View.OnClickListener {
	final PoiGallery gallery;

	PoiGallery$4(final PoiGallery gallery) {
		this.gallery = gallery;
	}

	@Override
	public void onClick(final View view) {
		gallery.goIntoCategory();
	}
}
