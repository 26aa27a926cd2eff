/*
 * Shows a check toggle inside a clickable frame for a POI that has no other short-click action.
 * The constructor inflates the layout and attaches click and checked-change listener objects,
 * which receive this view. updatePoi sets an explicit selection. drawLayer then shows or hides the
 * panel for the selected POI, or for the activity's current POI when nothing is selected, and
 * copies the POI's checked state into the toggle. The panel is hidden when the activity has a
 * custom action for the POI or the POI is a call or mail action, and the frame is hidden for the
 * root POI.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import at.ixdavan.bauinf.db.screen.ElementAction;

import com.beltavio.android.backend.views.layers.Layer;
import com.beltavio.android.lbs.Layouts;
import com.beltavio.android.lbs.ViewIds;
import com.beltavio.android.lbs.activities.LbsActivity;
import com.beltavio.android.lbs.poi.ObjectOfInterest;

public class PoiButtonCheckList extends RelativeLayout implements Layer {

	/**
	 * Set from the constructing context, so this view can only be inflated inside an LbsActivity;
	 * any other context fails the cast.
	 */
	LbsActivity activity = null;

	private boolean visible = true;

	/**
	 * The POI whose state was last applied to the views; drawLayer compares against it to skip
	 * repeated work.
	 */
	ObjectOfInterest currentPoi = null;

	/**
	 * Explicit selection from updatePoi; while non-null it takes precedence over the activity's
	 * current POI in drawLayer.
	 */
	private ObjectOfInterest selectedPoi = null;

	ToggleButton checkToggle = null;

	private View frame = null;

	public PoiButtonCheckList(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		activity = (LbsActivity) context;

		final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		addView(inflater.inflate(Layouts.poi_button_check_list, null));
		initViews();
		// No onDraw painting is done; the state is refreshed through drawLayer instead.
		setWillNotDraw(true);
	}

	private void initViews() {
		frame = findViewById(ViewIds.poiActionCheckListFrame);
		frame.setClickable(true);
		checkToggle = (ToggleButton) findViewById(ViewIds.poiActionCheckListBtn);

		frame.setOnClickListener(new CheckFrameClickListener(this));
		
		checkToggle.setOnCheckedChangeListener(new CheckToggleChangeListener(this));
	}

	/**
	 * Returns false only when a non-null selection equals poi. Passing null clears the selection,
	 * leaves visibility as it was and still returns true, even on repeated null calls.
	 */
	public boolean updatePoi(final ObjectOfInterest poi) {
		if (selectedPoi == null || !selectedPoi.equals(poi)) {
			selectedPoi = poi;
			currentPoi = poi;
			if (currentPoi != null) {
				final ElementAction action = poi.getShortClickAction();
				final boolean actionPossible = activity.hasCustomAction(action);
				final boolean callAction = poi.isCallAction();
				final boolean mailAction = currentPoi.isMailAction();
				if (actionPossible || callAction || mailAction) {
					setVisibility(View.GONE);
				} else {
					setVisibility(View.VISIBLE);
					frame.setVisibility(activity.isRootPoi(currentPoi) ? View.GONE : View.VISIBLE);
				}
			}
			postInvalidate();
			return true;
		}
		// nothing changed
		return false;
	}

	@Override
	public void drawLayer(final Canvas canvas) {
		// The local deliberately shadows the field so that the comparison on the next line can
		// tell the new POI from the last applied one.
		final ObjectOfInterest currentPoi = selectedPoi != null ? selectedPoi : activity.getCurrentPoi();
		final boolean actualStateChecked = currentPoi.getCheckedState().equals(ObjectOfInterest.CheckedState.CHECKED);
		// Work is redone when nothing was applied yet, the POI changed, or the toggle no longer
		// matches the POI's CHECKED state, for example after the state was changed elsewhere.
		if (this.currentPoi == null || !this.currentPoi.equals(currentPoi) || actualStateChecked != checkToggle.isChecked()) {
			// view has not been drawn in this state
			this.currentPoi = currentPoi;

			final ElementAction action = currentPoi.getShortClickAction();
			final boolean actionPossible = activity.hasCustomAction(action);
			final boolean callAction = currentPoi.isCallAction();
			final boolean mailAction = currentPoi.isMailAction();
			if (actionPossible || callAction || mailAction) {
				// Here the panel becomes INVISIBLE and keeps its space, while updatePoi uses GONE
				// for the same case.
				setVisibility(View.INVISIBLE);
			} else {
				setVisibility(View.VISIBLE);
				frame.setVisibility(activity.isRootPoi(this.currentPoi) ? View.GONE : View.VISIBLE);
				checkToggle.setChecked(actualStateChecked);
			}
		}
	}

	/**
	 * Changes the Android visibility (false gives GONE) and records the flag; the assignment
	 * expression returns the new value.
	 */
	@Override
	public boolean setVisible(final boolean visible) {
		setVisibility(visible ? View.VISIBLE : View.GONE);
		return this.visible = visible;
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

}
