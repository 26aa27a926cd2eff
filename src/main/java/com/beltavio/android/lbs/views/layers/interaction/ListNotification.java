/*
 * Inflates a notification bar with an icon, instruction text, a hide button and a change-list
 * button, and plugs it into the layer system as a layer that draws nothing itself. The context
 * must be a NavigationActivity, since the hide button calls into its navigation view. Visibility
 * is also kept in a separate flag that setVisible updates along with the view's visibility.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltavio.android.backend.NavigationActivity;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.views.layers.Layer;
import com.beltavio.android.backend.views.layers.interaction.PopupView;
import com.beltavio.android.lbs.Layouts;
import com.beltavio.android.lbs.ViewIds;

/**
 * Shows the list notification bar.
 *
 */
public class ListNotification extends PopupView implements Layer
{
	NavigationActivity host = null;

	private boolean visible = true;
	TextView instructionsText = null;
	ImageView notificationIcon = null;

	public ListNotification(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// A context of any other type makes this cast throw ClassCastException.
		this.host = (NavigationActivity)context;
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(Layouts.list_notification, null);
		addView(v);

		setupViews(context, attrs);
		// The bar is drawn by its child views, so the view itself skips drawing; drawLayer is
		// empty for the same reason.
		setWillNotDraw(true);
	}

	private void setupViews(Context context, AttributeSet attrs)
	{
		// These lookups work only after the inflated layout has been added in the constructor. The
		// change-list button just calls showNotImplemented.
		Button hideNotification = (Button) findViewById(ViewIds.hideStatusBarBtn);
		hideNotification.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				host.getNavigationView().hideStatusBar();
			}
		});

		ImageButton changeList = (ImageButton) findViewById(ViewIds.changeListBtn);
		changeList.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				
				AppHelper.showNotImplemented("Change List");
			}
		});

		notificationIcon = (ImageView) findViewById(ViewIds.notificationIcon);
		instructionsText = (TextView) findViewById(ViewIds.instructionsText);
	}

	public void setNotificationText(final Bitmap b, final String text)
	{
		// Both updates are posted to the UI thread together, so callers on other threads can
		// change icon and text in one step.
		AppHelper.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				notificationIcon.setImageBitmap(b);
				instructionsText.setText(text);
				postInvalidate();
			}

		});
	}

	@Override
	public void drawLayer(Canvas canvas) {
	}

	@Override
	public boolean setVisible(boolean visible) {
		// GONE rather than INVISIBLE frees the bar's space in the layout; the method returns the
		// requested state.
		setVisibility(visible ? View.VISIBLE : View.GONE);
		this.visible = visible;
		return visible;
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

}
