/*
 * Click listener on the groups frame that opens the groups.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.view.View;

/**
 * Only turns the expand-groups toggle on, never off.
 */
class ExpandGroupsFrameListener
        implements View.OnClickListener {
    final SearchScreenLayout owner;

    ExpandGroupsFrameListener(SearchScreenLayout owner) {
        this.owner = owner;
    }

    public void onClick(View v) {
        // The check keeps a second tap from collapsing the groups again; performClick makes the
        // toggle's own listeners fire.
        if (!owner.expandGroupsToggle.isChecked()) {
            owner.expandGroupsToggle.performClick();
        }
    }
}
