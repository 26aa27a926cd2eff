/*
 * Extends a splash screen layout with a location label, a progress text and a flipper of start
 * images that are decoded one at a time as flips begin. setStartImages decodes the first image at
 * once and installs an in-animation listener that decodes and adds the next image whenever a flip
 * starts. When the base class delays hiding, setVisibility turns the progress text into a skip
 * control: it sets skipRequested and a background task waits on the flipper's monitor. On the next
 * flip the listener stops flipping and notifies that monitor, after which the task hides the
 * screen.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import at.ixdavan.bauinf.db.ApplicationSettings;
import at.ixdavan.bauinf.db.ApplicationSettings.APPLICATION;
import at.ixdavan.bauinf.db.app.AppBinary;
import at.ixdavan.bauinf.db.lookup.MobileAppSettings.Keys;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.views.layers.interaction.SplashScreenLayout;
import com.beltavio.android.lbs.ResourceIds;
import com.beltavio.android.lbs.ViewIds;

import java.util.List;

public class LbsSplashScreenLayout extends SplashScreenLayout {

	static final String TAG = LbsSplashScreenLayout.class.getSimpleName();

	// Minimal time each splash image is shown
	private static final int splashImageIntervalMs = 1500;

	TextView progressInfoText = null;
	TextView locationNameText = null;
	ViewFlipper splashImageFlipper = null;

	public LbsSplashScreenLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Binds the two text views once the base constructor has built the layout.
		onCreated();
	}

	@Override
	protected void onCreated() {
		locationNameText = (TextView)findViewById(ViewIds.locationNameTextView);
		progressInfoText = (TextView)findViewById(ViewIds.splashScreenProgressInfoText);
	}

	public void setLocationName(final String locationName)
	{
		// Null or empty names leave the previous text in place.
		if (locationName == null || locationName.equals(""))
			return;

		// The text is set on the UI thread, so this may be called from a loading thread.
		AppHelper.runOnUiThread(new Runnable(){
			public void run()
			{
				if (LbsSplashScreenLayout.this.locationNameText != null)
					locationNameText.setText(locationName);
			}
		});
	}

	public void setStartImages(final List<AppBinary> images)
	{
		// With no images the flipper is left untouched.
		if (images == null || images.size() <= 0)
			return;

		AppHelper.runOnUiThread(new Runnable(){
			public void run()
			{
				// The flipper is looked up here, not in onCreated, so it stays null until images
				// arrive; later code checks it for null.
				splashImageFlipper = (ViewFlipper) findViewById(ViewIds.splashImageViewFlipper);

				if (splashImageFlipper == null)
					return;

				// Stopping and clearing first means a repeated call starts over at the first
				// image.
				splashImageFlipper.stopFlipping();
				splashImageFlipper.removeAllViews();

				// Only the first image is decoded now, bounded to 800 by 800; the rest are decoded
				// one by one in the listener below.
				Bitmap bmp = AppHelper.decodeBitmapBytes(images.get(0).getData(), 800, 800);
				ImageView imgView = new ImageView(AppHelper.getContext());
				imgView.setImageBitmap(bmp);
				splashImageFlipper.addView(imgView);

				// With SPLASH_SHOW_ALL set, the minimum show time of the base class is stretched
				// so every image gets its interval, e.g. 4 images give 4 × 1500 = 6000 ms.
				Boolean showAll = ApplicationSettings.loadBoolean(Keys.SPLASH_SHOW_ALL.toString(), APPLICATION.MOBILE_APP);

				if (showAll != null && showAll.booleanValue())
				{
					int len = images.size();
					setMinimalSplashScreenShowTime(len * splashImageIntervalMs);
					Log.d(TAG, "Showing all " + len + " splash images");
				}

				// load the next image each time a flip starts
				splashImageFlipper.getInAnimation().setAnimationListener(new Animation.AnimationListener(){

					@Override
					public void onAnimationEnd(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
						
						// A skip stops flipping and wakes the background task that waits on the
						// flipper in setVisibility.
						if(skipRequested)
						{
							splashImageFlipper.stopFlipping();
							synchronized (splashImageFlipper)
							{
								splashImageFlipper.notifyAll();
							}
							return;
						}

						// Children are added in image order, so the child index equals the image
						// index; highestShownIndex records the furthest image reached.
						int curId = splashImageFlipper.indexOfChild(splashImageFlipper.getCurrentView());
						highestShownIndex = Math.max(highestShownIndex, curId);
						Log.d(TAG, "Showing splash image pos " + curId);

						int loadId = curId+1;

						// E.g. with 3 images, reaching index 1 loads image 2, while reaching index
						// 2 loads nothing more.
						if(loadId < images.size())
						{
							// This makes the flipper stutter the time it takes to load the next image
							long startTimeMs = System.currentTimeMillis();

							splashImageFlipper.stopFlipping();

							// Delay the loading of the next image
							Log.d(TAG, "Loading splash image pos " + loadId);
							Bitmap newBmp = AppHelper.decodeBitmapBytes(images.get(loadId).getData(), 800, 800);
							ImageView imgView = new ImageView(AppHelper.getContext());
							imgView.setImageBitmap(newBmp);
							splashImageFlipper.addView(imgView);
							splashImageFlipper.startFlipping();

							// Show the new image for the rest of the interval
							long elapsed = System.currentTimeMillis() - startTimeMs;
							// Decoding time is taken off the interval: a 400 ms decode leaves 1100
							// ms, and a decode over 1500 ms gives 0.
							splashImageFlipper.setFlipInterval((int) Math.max(splashImageIntervalMs - elapsed, 0));
							splashImageFlipper.startFlipping();
						}
						else
						{
							// display at least the last image completely
							splashImageFlipper.setFlipInterval(splashImageIntervalMs);
						}
					}
				});

				// A single image stays still, so no flip starts and the listener never runs.
				if (images.size() > 1)
				{
					splashImageFlipper.setFlipInterval(splashImageIntervalMs);
					splashImageFlipper.setAutoStart(true);
					splashImageFlipper.startFlipping();
				}

			}
		});
	}

	@Override
	public void setVisibility(int visibility)
	{
		super.setVisibility(visibility);

		// Only when the base class delays hiding does the progress text become a skip control.
		if (hidingDelayed)
		{
			progressInfoText.setText(AppHelper.getStringRes(ResourceIds.skip_app_intro));

			progressInfoText.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v) {

					// Removing the listener lets the skip fire only once.
					progressInfoText.setOnClickListener(null);

					skipRequested = true;

					// The wait runs off the UI thread because the flipper's animation listener,
					// which sends notifyAll, runs on it.
					AppHelper.runUnimportantTask(new Runnable()
					{
						@Override
						public void run() {

							if (splashImageFlipper != null)
							{
								synchronized (splashImageFlipper)
								{
									// The condition is checked again after each wake-up, so the
									// loop ends once the flipper has stopped or the screen is no
									// longer visible.
									while (splashImageFlipper != null && splashImageFlipper.isFlipping() && isVisible())
									{
										try {
											splashImageFlipper.wait();
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}

									hideNow();
								}
							}
						}
					});
				}
			});
		}
		
	}
	int highestShownIndex = 0;
	boolean skipRequested = false;

	@Override
	public boolean setVisible(boolean visible)
	{
		boolean isFadingOut = super.setVisible(visible);

		// This branch runs when the layout is still visible and no fade-out was started. It then
		// hides the layout at once.
		if (isVisible() && !isFadingOut && splashImageFlipper != null)
		{
			hideNow();

			// release the image views and their bitmaps
			splashImageFlipper.removeAllViews();
			AppHelper.forceGc();
		}

		return isFadingOut;
	}

}
