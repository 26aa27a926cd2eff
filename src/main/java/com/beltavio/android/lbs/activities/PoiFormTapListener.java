package com.beltavio.android.lbs.activities;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A single tap opens field editing for the owning form. A double tap is not consumed.
 */
class PoiFormTapListener extends GestureDetector.SimpleOnGestureListener
{

    final PoiFormInput$9$1 parent;

    @Override
    public boolean onDoubleTap(MotionEvent motionevent)
    {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionevent)
    {
        // Reached only after the detector has ruled out a double tap.
        PoiFormInput.onFieldTapped(parent.owner.form, parent.owner.field, parent.owner.dateText, parent.owner.summaryText);
        return true;
    }

    PoiFormTapListener(PoiFormInput$9$1 listener)
    {
    	super();
        parent = listener;
    }
}
