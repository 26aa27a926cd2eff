package com.beltavio.android.backend.views.layers.interaction;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.beltavio.android.backend.NavigationActivity;
import com.beltavio.android.resources.Id;
import com.beltavio.android.resources.Layout;
import com.beltavio.android.backend.views.layers.Layer;

public class StatusBarLayer extends RelativeLayout implements Layer
{
	/**
	 * BOTTOM_INDEX is the flipper child holding the empty view; any other displayed child means a
	 * popup is shown.
	 */
	private final static int TOP_INDEX = 100;
	private final static int BOTTOM_INDEX = 0;

	// reference to the main activity
	private NavigationActivity activity = null;
	// true while this layer is visible
	private boolean visible = true;

	// references to the views
	private LayoutInflater inflater = null;
	private View statusBarView = null;
	private ViewFlipper statusFlipper = null;
	private View emptyView = null;

	// references to the animations
	private TranslateAnimation showAnimation = null;
	private TranslateAnimation hideAnimation = null;

	//*************************************************************************************************

	/**	Constructor to be used with inflated layouts
	*/

	public StatusBarLayer
	(
		final Context context0,
		final AttributeSet attributeSet0
	)
	{
		super(context0, attributeSet0);

		this.activity = (NavigationActivity) context0;

		// create and add the central layout
		inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		statusBarView = inflater.inflate(Layout.status_bar, null);
		this.addView(statusBarView);

		// create the empty view to reset the flipper content
		emptyView = new View(context0);

		// finish the initialisation
		this.initViews();
		resetFlipper(null);

		this.setWillNotDraw(true);
	}

	//*************************************************************************************************

	/**	Are called during the initialisation
	*/

	private void initViews()
	{
		// get the view flipper; a click on it hides the popup
		statusFlipper = (ViewFlipper) findViewById(Id.statusViewFlipper);

		statusFlipper.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				hidePopup();
			}
		});
	}

	private	void resetFlipper(PopupView popup)
	{
		// The status bar view is detached while the flipper is rebuilt and added again at the end,
		// which also places it last among this layout's children.
		this.removeView(statusBarView);
		statusFlipper.removeAllViews();

		// The empty view is always child 0, so showNext after a reset moves to the popup.
		statusFlipper.addView(emptyView);

		if(popup != null)
		{
			popup.setNewParent(statusFlipper);
		}

		statusFlipper.setDisplayedChild(0);
		statusFlipper.postInvalidate();

		this.addView(statusBarView);
	}

	//*************************************************************************************************

	public void showPopup(final PopupView popupView)
	{
		statusFlipper.setClickable(true);

		// Resets the flipper before every popup, so at most one popup is held at a time.
		resetFlipper(popupView);

		statusFlipper.showNext();
	}

	public void hidePopup()
	{
		statusFlipper.setClickable(false);

		// Checked so showNext does not cycle from the empty view back to a popup.
		if(isPopupShown())
		{
			statusFlipper.showNext();
		}
	}

	public boolean isPopupShown()
	{
		return statusFlipper.getDisplayedChild() != BOTTOM_INDEX;
	}

	//**************************************************************************************************
	//**************************************************************************************************
	//**************************************************************************************************
	// Layer and Draw interface methods

	/**	Is an empty method since the transparent layout is drawn instead
	*/

	@Override
	public void drawLayer
	(
		final Canvas canvas
	)
	{

	}

	//**************************************************************************************************
	//**************************************************************************************************
	//**************************************************************************************************
	// Layer and Visibility interface methods


	@Override
	public boolean setVisible(final boolean visible)
	{
		this.setVisibility(visible == true? View.VISIBLE : View.INVISIBLE);

		this.visible = visible;
		return visible;
	}

	@Override
	public boolean isVisible()
	{
		return visible;
	}
}
