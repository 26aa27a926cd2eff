/*
 * Flips the check toggle of the owning PoiButtonCheckList and stores the matching checked state on
 * its current POI.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.view.View;

import com.beltavio.android.lbs.poi.ObjectOfInterest;

/**
 * Click handler for the check frame. It requires currentPoi to be non-null when clicked.
 */
class CheckFrameClickListener implements View.OnClickListener {
	final PoiButtonCheckList list;

	CheckFrameClickListener(final PoiButtonCheckList list) {
		this.list = list;
	}

	@Override
	public void onClick(final View view) {
		// The new value is the inverse of the toggle, not of the POI's stored state, so the POI
		// follows the toggle on every click.
		final boolean checked = !list.checkToggle.isChecked();
		// The toggle is set before the POI state, so the activity callback runs while the POI
		// still holds its old state.
		list.checkToggle.setChecked(checked);
		list.currentPoi.setCheckedState(checked ? ObjectOfInterest.CheckedState.CHECKED : ObjectOfInterest.CheckedState.UNCHECKED);
	}
}
