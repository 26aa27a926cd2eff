/*
 * Runnable posted at the start of a screen transition task. It turns off plan mode on the task's
 * view, then resets the activity's overlays and switches them to progress mode with a transition
 * icon and the name of the screen of the task's POI.
 */
package com.beltavio.android.lbs.activities;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.lbs.DrawableRes;

/**
 * Leaves plan mode and shows the progress overlay with a square icon and the target screen's name.
 */
class StartScreenTransition implements Runnable
{

    final ScreenTransitionTask task;
    final boolean previous;
    final int iconWidth;

    @Override
    public void run()
    {
        task.view.setPlanMode(false);
        // previous picks the back-to-previous icon, and iconWidth is used for both bitmap width
        // and height.
        task.activity.resetOverlays().setProgress(true, AppHelper.getResourceBitmap(previous ? DrawableRes.go_to_previous_screen : DrawableRes.go_to_screen, iconWidth, iconWidth), task.poi.getScreen().getProperties().getName());
    }

    StartScreenTransition(ScreenTransitionTask task, boolean previous, int iconWidth)
    {
    	super();
        this.task = task;
        this.previous = previous;
        this.iconWidth = iconWidth;
    }
}
