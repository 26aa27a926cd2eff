/*
 * Turns pinch steps from ScaleGestureDetector into zoom on the shared controller by passing the
 * scale factor and a pivot to setZoomAndPan.
 */
package com.beltavio.android.backend.views;

import android.view.ScaleGestureDetector;

class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    final ViewTransformationController controller;

    ScaleGestureListener(ViewTransformationController controller) {
        this.controller = controller;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        controller.screenToPoint(detector.getFocusX(), detector.getFocusY());
        // The pivot is taken from the focus only while pendingMatrixSave is false, so later steps
        // of the same pinch keep zooming around the first focus.
        if (!controller.pendingMatrixSave) {
            controller.translateX = detector.getFocusX();
            controller.translateY = detector.getFocusY();
        }
        controller.pendingMatrixSave = true;
        float scale = detector.getScaleFactor();
        controller.setZoomAndPan(scale, controller.translateX, controller.translateY);

        return false;
    }
}
