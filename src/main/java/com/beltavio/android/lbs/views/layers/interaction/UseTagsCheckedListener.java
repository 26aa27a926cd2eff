/*
 * Checked-change listener for the use-tags toggle that shows or hides its view and sets
 * expand-groups to the same state. It then clicks the refresh frame, which runs that frame's own
 * click handler.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.view.View;
import android.widget.CompoundButton;

/**
 * Shows the view with the toggle, syncs expand-groups to it and triggers the refresh.
 */
class UseTagsCheckedListener
        implements CompoundButton.OnCheckedChangeListener {
    final SearchScreenLayout owner;
    final View view;

    UseTagsCheckedListener(SearchScreenLayout owner, View view) {
        this.owner = owner;
        this.view = view;
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        view.setVisibility(isChecked ? View.VISIBLE : View.GONE);

        // Turning it off first makes the following setChecked(true) a real change, so its
        // listeners fire again.
        if ((owner.expandGroupsToggle.isChecked()) && (isChecked)) {
            owner.expandGroupsToggle.setChecked(false);
        }

        owner.expandGroupsToggle.setChecked(isChecked);
        // Comes after the toggle updates, so the refresh frame's handler sees the new
        // expand-groups state.
        owner.searchRefreshFrame.performClick();
    }
}
