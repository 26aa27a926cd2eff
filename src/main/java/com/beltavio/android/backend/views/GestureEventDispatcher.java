/*
 * Routes one gesture notification to one GestureListener. The caller passes a
 * ViewTransformationController.GestureEvent and the touched Vector2D, and the event picks which
 * listener callback gets the point.
 */
package com.beltavio.android.backend.views;

import at.ixdavan.bauinf.utils.ObserverNotifier;
import at.ixdavan.bauinf.utils.Vector2D;

class GestureEventDispatcher implements ObserverNotifier<GestureListener> {
	@Override
    public void dispatch(GestureListener dispatchTarget, Object... args) {
		// The arguments are positional: index 0 must be the event and index 1 the point. A wrong
		// type fails with ClassCastException at the casts below.
		assert args.length == 2;
        Vector2D point;
        ViewTransformationController.GestureEvent event = (ViewTransformationController.GestureEvent) args[0];
        point = (Vector2D) args[1];
        switch (event) {
            case SINGLE_TAP_DOWN:
                dispatchTarget.onSingleTapDown(point);
                break;
            case SINGLE_TAP_UP:
                dispatchTarget.onSingleTapUp(point);
                break;
            case LONG_TAP:
                dispatchTarget.onLongTap(point);
                break;
            case DOUBLE_TAP:
                dispatchTarget.onDoubleTap(point);
                break;
            case TOUCH_BEGIN:
                dispatchTarget.onTouchBegin(point);
                break;
            case TOUCH_END:
                dispatchTarget.onTouchEnd(point);
                break;
            // Any GestureEvent constant without a case here lands in this branch and throws, so a
            // new constant needs a new case.
            default:
                throw new IllegalArgumentException("Unknown Event: "
                        + ViewTransformationController.GestureEvent.DOUBLE_TAP);
        }
    }
}
