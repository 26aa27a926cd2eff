/*
 * Click listener that flips expand-groups via performClick, so the same listeners run as for a
 * direct tap on the toggle.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.view.View;

/**
 * Forwards the click to the expand-groups toggle.
 */
class ExpandTagDetailsListener
        implements View.OnClickListener {
    final SearchScreenLayout owner;

    ExpandTagDetailsListener(SearchScreenLayout owner) {
        this.owner = owner;
    }

    public void onClick(View v) {
        owner.expandGroupsToggle.performClick();
    }
}
