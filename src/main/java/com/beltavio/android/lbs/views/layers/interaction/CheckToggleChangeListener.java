/*
 * Change listener on the check toggle that notifies the activity of each checked-state change.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.widget.CompoundButton;

/**
 * Forwards every toggle change to the activity, whether it comes from a user click or from
 * drawLayer.
 */
class CheckToggleChangeListener implements CompoundButton.OnCheckedChangeListener {
	final PoiButtonCheckList list;

	CheckToggleChangeListener(final PoiButtonCheckList list) {
		this.list = list;
	}

	@Override
	public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
		// isChecked is not passed on; the activity is only told that a change happened.
		list.activity.onPoiCheckedChanged();
	}
}
