/*
 * Gesture handling for a PoiGallery. A single tap always advances to the next POI, and a fling
 * does so only when the gallery judges it leftward. A long press asks the gallery's activity to
 * show siblings.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.view.GestureDetector;
import android.view.MotionEvent;

/** @brief Dashbord-Toucherkennung */
class PoiGalleryTapListener extends GestureDetector.SimpleOnGestureListener {
	final PoiGallery gallery;
	PoiGalleryTapListener(PoiGallery gallery) {
		this.gallery = gallery;
	}

	@Override
	public boolean onDown(MotionEvent event) {
		// Whatever onDown returns is what GestureDetector.onTouchEvent reports for the down event.
		return false;
	}

	@Override
	public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
		super.onFling(event1, event2, velocityX, velocityY);
		boolean ok = false;
		// The two constants are passed to isFlingLeft exactly as given.
		if (gallery.isFlingLeft(event1.getX(), event2.getX(), velocityX, 100, 200)) {
			gallery.goToNextPoi();
			ok = true;
		}
		// A fling that is not judged leftward returns false and stays unconsumed.
		return ok;
	}

    @Override
	public boolean onSingleTapUp(MotionEvent event) {
		super.onSingleTapUp(event);
		gallery.goToNextPoi();
		return true;
	}

    @Override
	public void onLongPress(MotionEvent event) {
		super.onLongPress(event);
		gallery.activity.showSiblings();
	}
}
