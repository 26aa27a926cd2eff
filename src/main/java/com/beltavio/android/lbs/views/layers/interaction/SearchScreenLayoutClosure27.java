package com.beltavio.android.lbs.views.layers.interaction;

import android.view.View;

/**
 * Forwards the click to the match-all toggle.
 */
class SearchScreenLayoutClosure27
        implements View.OnClickListener {
    final SearchScreenLayout owner;

    SearchScreenLayoutClosure27(SearchScreenLayout owner) {
        this.owner = owner;
    }

    public void onClick(View v) {
        owner.matchAllToggle.performClick();
    }
}
