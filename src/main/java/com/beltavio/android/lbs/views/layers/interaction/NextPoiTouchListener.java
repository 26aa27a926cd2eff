/*
 * Touch listener for the next button that forwards each event to its GestureDetector; the gallery
 * field is held but not read here.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Sends touches on the next button to a detector running PoiGalleryTapListener.
 */
class NextPoiTouchListener implements View.OnTouchListener {
	final PoiGallery gallery;

	final GestureDetector detector;

	NextPoiTouchListener(final PoiGallery gallery, final GestureDetector detector) {
		this.gallery = gallery;
		this.detector = detector;
	}

	@Override
	public boolean onTouch(final View view, final MotionEvent motionEvent) {
		// The detector's result decides whether the button consumes the event. Unhandled touches
		// continue to other handlers.
		return detector.onTouchEvent(motionEvent);
	}
}
