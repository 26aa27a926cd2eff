/*
 * Turns Android touch callbacks into controller actions. Presses, taps and long presses are
 * converted with screenToPoint and sent to gestureListeners as GestureEvent notifications, while
 * one-finger drags pan the view through scrollByOffset.
 */
package com.beltavio.android.backend.views;

import android.view.GestureDetector;
import android.view.MotionEvent;

import at.ixdavan.bauinf.utils.Vector2D;

import com.beltavio.android.backend.BackgroundService;

class ViewGestureListener extends GestureDetector.SimpleOnGestureListener {
    final ViewTransformationController controller;

    ViewGestureListener(ViewTransformationController controller) {
        this.controller = controller;
    }

	@Override
    public boolean onDown(MotionEvent e) {
        float x = e.getX();
        float y = e.getY();
        // Listeners receive the point returned by controller.screenToPoint, not the raw
        // MotionEvent pixels.
        Vector2D point = controller.screenToPoint(x, y);
        controller.gestureListeners.dispatch(ViewTransformationController.GestureEvent.TOUCH_BEGIN, point);
        return super.onDown(e);
    }

	@Override
	public void onLongPress(MotionEvent e) {
		float x = e.getX();
	    float y = e.getY();
	    Vector2D point = controller.screenToPoint(x, y);
	    controller.gestureListeners.dispatch(ViewTransformationController.GestureEvent.LONG_TAP, point);
	}
	
	@Override
    public boolean onDoubleTap(MotionEvent e) {
		float x = e.getX();
        float y = e.getY();
        Vector2D point = controller.screenToPoint(x, y);
		controller.gestureListeners.dispatch(ViewTransformationController.GestureEvent.DOUBLE_TAP, point);
        return true;
    }
	
	@Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
		float x = e.getX();
        float y = e.getY();
        Vector2D point = controller.screenToPoint(x, y);
        // GestureDetector calls onSingleTapConfirmed only after ruling out a second tap, so one
        // touch never yields both SINGLE_TAP_UP and DOUBLE_TAP.
        controller.gestureListeners.dispatch(ViewTransformationController.GestureEvent.SINGLE_TAP_UP, point);
        return true;
    }
	
	@Override
    public void onShowPress(MotionEvent e) {
		float x = e.getX();
        float y = e.getY();
        Vector2D point = controller.screenToPoint(x, y);
        // GestureDetector calls onShowPress only when a finger stays down briefly without moving,
        // so a quick tap may produce no SINGLE_TAP_DOWN.
        controller.gestureListeners.dispatch(ViewTransformationController.GestureEvent.SINGLE_TAP_DOWN, point);
        super.onShowPress(e);
	}

	@Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2,
            float distanceX, float distanceY) {
        boolean didScroll = false;
        // The view pans only when an activity exists, the controller is touchable, both events are
        // present, at most one pointer is down and no pinch is running, so a drag never moves the
        // view during a pinch. distanceX and distanceY are the offsets since the previous
        // onScroll.
        if (BackgroundService.getActivity() != null && controller.touchable && e1 != null && e2 != null
        		&& e1.getPointerCount() <= 1 && e2.getPointerCount() <= 1 
                && !controller.scaleDetector.isInProgress()) {
        	controller.scrollByOffset(distanceX, distanceY);
            didScroll = super.onScroll(e1, e2, distanceX, distanceY);
        }
        return didScroll;
    }
	
	@Override
    public boolean onFling(MotionEvent e1, MotionEvent e2,
            float velocityX, float velocityY) {
        
        return super.onFling(e1, e2, velocityX, velocityY);
    }
}
