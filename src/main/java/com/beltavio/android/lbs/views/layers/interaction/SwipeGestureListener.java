package com.beltavio.android.lbs.views.layers.interaction;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Simple gesture listener that hides the info screen when the user swipes
 * downwards.
 */
class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

	final InfoScreenLayout screenLayout;

	SwipeGestureListener(InfoScreenLayout screenLayout) {
		this.screenLayout = screenLayout;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning false from onDown leaves the touch sequence to other handlers, so this
		// listener only reacts to flings it recognizes.
		return false;
	}

	@Override
	public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
		super.onFling(event1, event2, velocityX, velocityY);
		// A swipe needs more than 50 px of downward travel and a vertical speed above 200. Upward
		// flings never match because the distance is signed.
		if (isSwipe(event1.getY(), event2.getY(), velocityY, 50, 200)) {
			screenLayout.activity.resetOverlays().setInfoScreenVisibility(false);
			return true;
		}
		return false;
	}

	/**
	 * Helper method that detects downward swipes.
	 * 
	 * @param firstY
	 *            y-value of the first event
	 * @param secondY
	 *            y-value of the second event
	 * @param velocityY
	 *            the vertical velocity of the fling
	 * @param SWIPE_HORIZONTAL_MIN_DIST
	 *            the minimum distance between first and second y-values in
	 *            order to constitute a swipe
	 * @param SWIPE_HORIZONTAL_THRESHOLD_VELOCITY
	 *            the minimum absolute vertical velocity for a swipe
	 * @return whether the fling is a swipe
	 */
	private boolean isSwipe(
			float firstY,
			float secondY,
			float velocityY,
			int SWIPE_HORIZONTAL_MIN_DIST,
			int SWIPE_HORIZONTAL_THRESHOLD_VELOCITY) {

		// Only the vertical axis is tested, despite the parameter names.
		return (secondY - firstY) > SWIPE_HORIZONTAL_MIN_DIST
				&& Math.abs(velocityY) > SWIPE_HORIZONTAL_THRESHOLD_VELOCITY;
	}
}
