package com.beltavio.android.backend.views;

import at.ixdavan.bauinf.utils.Vector2D;

/**
 * Interface for objects interested in touch events on views with a
 * {@link ViewTransformationController}.
 *
 */
public interface GestureListener {

	/* Indicates a single tap down on the content area of the view. The payload is the touched
	 * coordinate. */
	void onSingleTapDown(Vector2D loc);

	/* Indicates the release of a single tap on the content area of the view. The payload is the
	 * touched coordinate. */
	void onSingleTapUp(Vector2D loc);

	/**
	 * Indicates a double tap event on the content area of the view.
	 * */
	void onDoubleTap(Vector2D loc);

	/**
	 * Indicates a long tap event on the content area of the view.
	 */
	void onLongTap(Vector2D loc);

	/**
	 * Indicates a touch action that corresponds to an ACTION_UP motion event, that is, the touch
	 * has been released again.
	 */
	void onTouchEnd(Vector2D loc);

	/**
	 * Indicates a touch action that corresponds to an ACTION_DOWN motion event.
	 */
	void onTouchBegin(Vector2D loc);
}
