/*
 * Runs on the UI thread to move the activity to the screen of task.poi. It reads task.activity,
 * task.view and task.poi, and records task.infoScreenVisible before switching. When done, it sets
 * task.switched and calls notifyAll on the task, so any thread waiting on that task's monitor is
 * woken.
 */
package com.beltavio.android.lbs.activities;

import com.beltavio.android.lbs.poi.ObjectOfInterest;

import java.util.Stack;

/**
 * UI-thread half of the transition, which wakes the waiting worker when it finishes.
 */
class SwitchToTargetScreen implements Runnable
{

    final ScreenTransitionTask task;

    @Override
    public void run()
    {
        // Copies the history and selected parent before the switch and puts both back afterwards,
        // so the switch itself leaves neither changed.
        Stack stack = new Stack();
        stack.addAll(task.activity.poiHistory);
        ObjectOfInterest selectedParent = task.activity.selectedParentPoi;
        // Read before the switch, so it holds the view's info screen state from before the move.
        task.infoScreenVisible = task.view.isInfoScreenVisible();
        task.activity.getNoPoisOnFloor(task.poi.getScreen());
        task.activity.selectedParentPoi = selectedParent;
        // Plan mode is turned on only when a parent POI was selected before the switch; otherwise
        // the view's mode is left as it is.
        if(task.activity.selectedParentPoi != null)
            task.view.setPlanMode(true);
        task.activity.setCurrentPoi(task.poi, true);
        task.activity.poiHistory = stack;
        // Must stay last so the worker resumes only after the whole switch.
        synchronized(task)
        {
            task.switched = true;
            task.notifyAll();
        }
    }

    SwitchToTargetScreen(ScreenTransitionTask task)
    {
    	super();
        this.task = task;
    }
}
