/*
 * Click listener that flips the expand-groups toggle through performClick, so the toggle's click
 * and change listeners run as for a real tap.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.view.View;

/**
 * Forwards the click to the expand-groups toggle.
 */
class CollapseTagDetailsListener
        implements View.OnClickListener {
    final SearchScreenLayout owner;

    CollapseTagDetailsListener(SearchScreenLayout owner) {
        this.owner = owner;
    }

    public void onClick(View v) {
        owner.expandGroupsToggle.performClick();
    }
}
