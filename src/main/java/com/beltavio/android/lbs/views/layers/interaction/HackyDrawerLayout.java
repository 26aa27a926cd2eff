/*
 * A DrawerLayout whose touch interception never throws: any Throwable from the superclass is
 * printed and the event is reported as not intercepted.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class HackyDrawerLayout extends DrawerLayout {

    public HackyDrawerLayout(Context context) {
        super(context);
    }

    public HackyDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HackyDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean ret = false;
        // any error while intercepting is logged and the event is not intercepted
        try {
            ret = super.onInterceptTouchEvent(ev);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // Returning false on failure lets child views keep receiving the gesture.
        return ret;
    }

}
