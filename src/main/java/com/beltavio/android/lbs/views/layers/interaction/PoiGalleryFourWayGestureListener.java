/*
 * Gesture callbacks for the POI gallery. Horizontal flings step to the next or previous POI, and
 * vertical swipes enter or leave a category. A single tap either runs the current POI's action or
 * opens it. Each callback delegates to the gallery or its activity, and the fling result tells the
 * detector whether the gesture was handled.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.view.GestureDetector;
import android.view.MotionEvent;

/** @brief Dashbord-Toucherkennung */
class PoiGalleryFourWayGestureListener extends GestureDetector.SimpleOnGestureListener {
	final PoiGallery gallery;
	PoiGalleryFourWayGestureListener(PoiGallery gallery) {
		this.gallery = gallery;
	}

	@Override
	public boolean onDown(MotionEvent event) {
		// Returning false from onDown may keep the detector from delivering later fling and tap
		// callbacks.
		return false;
	}

	@Override
	public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
		// The base implementation does nothing for flings, and its return value is ignored.
		super.onFling(event1, event2, velocityX, velocityY);
		boolean ok = false;
		// Horizontal flings step between POIs; the other checks only run if none matches, so
		// horizontal wins.
		if (gallery.isFlingLeft(event1.getX(), event2.getX(), velocityX, 100, 200)) {
			gallery.goToNextPoi();
			ok = true;
		} else if (gallery.isFlingRight(event1.getX(), event2.getX(), velocityX, 100, 200)) {
			gallery.goToPreviousPoi();
			ok = true;
		} else if (gallery.isSwipeLeft(event1.getY(), event2.getY(), velocityY, 50, 200)) {
			gallery.goIntoCategory();
			ok = true;
		} else if (gallery.isSwipeRight(event1.getY(), event2.getY(), velocityY, 50, 200)) {
			gallery.goBackOutOfCategory();
			ok = true;
		}
		// False when none of the four direction checks matched, so an unrecognized fling is
		// reported as unhandled.
		return ok;
	}

    @Override
	public boolean onSingleTapUp(MotionEvent event) {
		super.onSingleTapUp(event);
		// The activity handles the tap if the current item has an action; otherwise the tap
		// opens the item.
		if (!gallery.activity.performAction(gallery.activity.getCurrentPoi())) {
			gallery.activity.openCurrentPoi();
		}
		// A tap is reported as handled whichever branch ran.
		return true;
	}
}
