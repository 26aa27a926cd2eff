/*
 * Click listener that switches the expand-groups toggle on directly.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.view.View;

/**
 * Forces the expand-groups toggle on; setting it when already on does nothing.
 */
class ExpandGroupsOnListener
        implements View.OnClickListener {
    final SearchScreenLayout owner;

    ExpandGroupsOnListener(SearchScreenLayout owner) {
        this.owner = owner;
    }

    public void onClick(View v) {
        // setChecked skips the toggle's click handling but still fires its change listener when
        // the value changes.
        owner.expandGroupsToggle.setChecked(true);
    }
}
