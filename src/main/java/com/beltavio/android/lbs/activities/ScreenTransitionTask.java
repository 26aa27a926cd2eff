/*
 * Runs an animated switch to an object's screen as an AsyncTask. onPreExecute posts the start of
 * the transition, and the worker thread asks the UI thread to switch screens and blocks until that
 * is done. The worker then pads the transition to at least minDuration, and onPostExecute posts
 * its end. The worker and SwitchToTargetScreen share the switched flag and this task's monitor.
 */
package com.beltavio.android.lbs.activities;

import android.os.AsyncTask;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.lbs.DimenRes;
import com.beltavio.android.lbs.poi.ObjectOfInterest;
import com.beltavio.android.lbs.views.LbsViewController;

class ScreenTransitionTask extends AsyncTask<String, Void, String> {
    boolean infoScreenVisible;
    /** set by SwitchToTargetScreen when the screen switch is done */
    boolean switched;
    final ObjectOfInterest poi;
    final LbsActivity activity;
    final LbsViewController view;
    private final long minDuration;
    private long startTime;

    protected String runTransition(java.lang.String... args) {
        try
        {
            view.postInvalidate();
            // The short pause gives the posted redraw a chance to run before the switch is
            // requested.
            Thread.sleep(100L);
        }
        catch(InterruptedException e)
        {
            e.printStackTrace();
        }
        // The timer starts after the pause, so those 100 ms do not count toward minDuration.
        startTime = System.currentTimeMillis();
        // switch to the target screen on the UI thread and wait until it is done
        AppHelper.runOnUiThread(new SwitchToTargetScreen(this));
        // The worker waits on this task's monitor until SwitchToTargetScreen has set switched
        // and called notifyAll on it.
        synchronized(this)
        {
            try
            {
                // The loop re-checks switched after every wake-up; an interrupt ends the wait
                // early even if the switch is not done.
                while(!switched)
                    wait();
            }
            catch(InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        // keep the transition visible for at least minDuration milliseconds
        long remaining = minDuration - (System.currentTimeMillis() - startTime);
        if(remaining > 0L)
            try
            {
                Thread.sleep(remaining);
            }
            catch(InterruptedException e)
            {
                e.printStackTrace();
            }

        return null;
    }

    protected void onTransitionFinished(java.lang.String result)
    {
        AppHelper.runOnUiThread(new EndScreenTransition(this));
    }

    @Override
    protected void onPreExecute()
    {
        int iconWidth = (int)AppHelper.getDimensionRes(DimenRes.icon_width);
        // previous is true when the screen on top of poiHistory is the target's own screen; it is
        // passed to StartScreenTransition together with the icon width.
        boolean previous = activity.poiHistory.peek().getScreen().equals(poi.getScreen());
        AppHelper.runOnUiThread(new StartScreenTransition(this, previous, iconWidth));
    }

    @Override
    protected java.lang.String doInBackground(java.lang.String args[])
    {
        return runTransition(args);
    }

    @Override
    protected void onPostExecute(java.lang.String result)
    {
        onTransitionFinished(result);
    }

    @Override
    protected void onProgressUpdate(java.lang.Void... values)
    {
    }

    public ScreenTransitionTask(LbsActivity activity, ObjectOfInterest poi)
    {
    	super();
        this.minDuration = 500L;
        this.startTime = 0L;
        infoScreenVisible = false;
        this.poi = poi;
        this.activity = activity;
        view = activity.resetOverlays();
    }
}
