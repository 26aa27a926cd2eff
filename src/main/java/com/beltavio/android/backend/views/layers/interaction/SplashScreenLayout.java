/*
 * A splash view that stays up for a minimum time. setMinimalSplashScreenShowTime starts the clock
 * and keeps the largest requested duration. Until that time has passed, hiding through
 * setVisibility is posted with the remaining delay, and setVisible(false) leaves the layer marked
 * visible. hideNow then ends the deferral, hides the view and wakes any threads waiting on the
 * instance.
 */
package com.beltavio.android.backend.views.layers.interaction;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.beltavio.android.backend.NavigationActivity;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.views.layers.Layer;

public class SplashScreenLayout extends LinearLayout implements Layer
{
	private static final String TAG = SplashScreenLayout.class.getSimpleName();


	// minimal time in ms the splash screen stays visible
	public long minShowTime = 0;
	// reference to the main activity
	private NavigationActivity activity = null;
	// true while the splash screen is visible
	private boolean visible = true;

	// system time of when the splash screen is shown
	private long shownAt = -1;

	// true once the delayed hiding has been executed
	private boolean hideScheduled = false;

	// query if hiding is delayed
	protected boolean hidingDelayed = false;

	//*************************************************************************************************

	/**	Constructor is also used for initialisation
	*/

	public SplashScreenLayout
	(
		final Context context0,
		final AttributeSet attributeSet0,
		final int layoutIdToInflate
	)
	{
		super(context0, attributeSet0);

		activity = (NavigationActivity) context0;

		// create the layout
		String infService0 = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater inflater0 = (LayoutInflater) getContext().getSystemService(infService0);

		// The given layout fills this view in both directions.
		View view0 = inflater0.inflate(layoutIdToInflate, null);
		this.addView(view0, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		// Subclass hook, run once the layout has been added.
		onCreated();

		this.setWillNotDraw(true);
	}

	protected void onCreated()
	{

	}

	public void setMinimalSplashScreenShowTime(final long time)
	{

		// Keeps the largest time requested; the clock starts only when none is running, and
		// hideNow sets shownAt back to -1, so a later call starts a new period.
		this.minShowTime = Math.max(this.minShowTime, time);

		if(shownAt < 0)
		{
			shownAt = System.currentTimeMillis();
			hideScheduled = false;

			Log.d(TAG, "SplashScreen hiding set to minimal delay of " + minShowTime + " ms");
		}
	}

	public long getMinShowTime()
	{
		return minShowTime;
	}
	//**************************************************************************************************
	//**************************************************************************************************
	//Layer interface methods

	/**	Empty, the splash screen draws no dynamic content
	*/

	@Override
	public void drawLayer
	(
		final Canvas canvas
	)
	{
	}

	//*************************************************************************************************

	@Override
	public void setVisibility(final int visible0)
	{
		// Defers only when the clock has started, a hide is asked for, the layer is marked visible
		// and no hide has run yet; every other request goes straight to the view.
		if(shownAt > 0 && visible0 != VISIBLE && visible && !hideScheduled)
		{
			hidingDelayed = true;

			long delayMS = this.remainingDelay();

			Log.d(TAG, "SplashScreen hiding delayed by " + delayMS + " ms");

			this.postDelayed(new Runnable()
			{

				@Override
				public void run()
				{
					SplashScreenLayout.this.hideNow();

				}
			}, delayMS);

		}
		else
		{
			super.setVisibility(visible0);
		}
	}

	private long remainingDelay()
	{
		long timeMS = System.currentTimeMillis();
		long shownMS =  timeMS - shownAt;

		// For example, minShowTime 3000 shown 1200 ms ago leaves 1800 ms; shown 5000 ms ago the
		// negative result is clamped to 0.
		long delayMS = minShowTime - shownMS;

		if(delayMS < 0)
			delayMS = 0;

		return delayMS;
	}

	public void hideNow()
	{
		Log.d(TAG, "Delayed SplashScreen hiding executing now");

		// Cleared before posting so that the setVisible(false) and setVisibility(GONE) calls below
		// pass through rather than being deferred again.
		shownAt = -1;
		hideScheduled = true;

		AppHelper.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(isVisible())
					setVisible(false);

				synchronized(SplashScreenLayout.this)
				{
					// Wakes threads blocked in wait() on this instance once hiding takes place.
					SplashScreenLayout.this.notifyAll();
				}

				SplashScreenLayout.this.setVisibility(GONE);
				postInvalidate();

			}
		});
	}

	@Override
	public boolean setVisible
	(
		boolean visible0
	)
	{
		// While deferring it returns true, so callers see the layer as still visible.
		if(shownAt > 0 && visible0 != true && visible && !hideScheduled)
		{
			// hiding is delayed: stay visible until the minimal show time has passed
			visible0 = true;
		}

		this.visible = visible0;
		return visible0;
	}

	//**************************************************************************************************
	//**************************************************************************************************
	//Layer interface methods

	@Override
	public boolean isVisible
	(
	)
	{
		return this.visible;
	}
}
