/*
 * Touch listener that feeds every touch on its view into the GestureDetector it was built with.
 * That detector's gesture listener, not this class, decides what the touch does.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Sends touches on the previous button to a detector running PoiGalleryGestureListener.
 */
class PreviousPoiTouchListener implements View.OnTouchListener {
	final PoiGallery gallery;

	final GestureDetector detector;

	PreviousPoiTouchListener(final PoiGallery gallery, final GestureDetector detector) {
		this.gallery = gallery;
		this.detector = detector;
	}

	@Override
	public boolean onTouch(final View view, final MotionEvent motionEvent) {
		// The event is consumed only when the detector recognized a gesture; otherwise it passes
		// on to other handlers.
		return detector.onTouchEvent(motionEvent);
	}
}
