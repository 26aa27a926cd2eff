/*
 * Click listener on the filter summary text that flips the expand-groups toggle through
 * performClick, opening or closing the groups.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.view.View;

/**
 * Forwards the click to the expand-groups toggle.
 */
class FilterTextClickListener
        implements View.OnClickListener {
    final SearchScreenLayout owner;

    FilterTextClickListener(SearchScreenLayout owner) {
        this.owner = owner;
    }

    public void onClick(View v) {
        owner.expandGroupsToggle.performClick();
    }
}
