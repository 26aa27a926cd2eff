/*
 * Touch listener that passes every event on the go-into-category view to the given
 * GestureDetector; the gallery field is held but not read here.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Sends the go-into-category touches to a detector running PoiGalleryFourWayGestureListener.
 */
class GoIntoCategoryTouchListener implements View.OnTouchListener {
	final PoiGallery gallery;

	final GestureDetector detector;

	GoIntoCategoryTouchListener(final PoiGallery gallery, final GestureDetector detector) {
		this.gallery = gallery;
		this.detector = detector;
	}

	@Override
	public boolean onTouch(final View view, final MotionEvent event) {
		// The detector's result is returned, so the touch is consumed only when the detector
		// handles it.
		return detector.onTouchEvent(event);
	}
}
