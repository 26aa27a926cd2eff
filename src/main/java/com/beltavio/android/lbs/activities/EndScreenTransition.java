/*
 * Runnable that reads the ScreenTransitionTask's view and infoScreenVisible flag only when it
 * runs, so the flag must be set before this executes.
 */
package com.beltavio.android.lbs.activities;

/**
 * Hides the progress overlay, then reopens the info screen only if it was open before the switch.
 */
class EndScreenTransition implements Runnable
{

    final ScreenTransitionTask task;

    @Override
    public void run()
    {
        task.view.setProgress(false, null, null);
        if(task.infoScreenVisible)
            task.view.setInfoScreenVisibility(true);
    }

    EndScreenTransition(ScreenTransitionTask task)
    {
    	super();
        this.task = task;
    }
}
