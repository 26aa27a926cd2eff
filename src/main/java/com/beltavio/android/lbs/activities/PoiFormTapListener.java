package com.beltavio.android.lbs.activities;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A single tap opens the date picker of a form's time point field. A double tap is not consumed.
 */
class PoiFormTapListener extends GestureDetector.SimpleOnGestureListener
{

    final PoiFormDateListener parent;

    @Override
    public boolean onDoubleTap(MotionEvent event)
    {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event)
    {
        // Reached only after the detector has ruled out a double tap.
        parent.showDatePickerForModel();
        return true;
    }

    PoiFormTapListener(PoiFormDateListener listener)
    {
    	super();
        parent = listener;
    }
}
