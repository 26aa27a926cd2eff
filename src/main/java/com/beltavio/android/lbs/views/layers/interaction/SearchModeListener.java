/*
 * Click listener that forwards a click to the owner's match-all toggle. Clicking its view flips
 * that toggle and fires the toggle's own listeners.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.view.View;

/**
 * Forwards the click to the match-all toggle.
 */
class SearchModeListener
        implements View.OnClickListener {
    final SearchScreenLayout owner;

    SearchModeListener(SearchScreenLayout owner) {
        this.owner = owner;
    }

    public void onClick(View v) {
        owner.matchAllToggle.performClick();
    }
}
