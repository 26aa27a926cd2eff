package com.beltavio.android.lbs.views.layers.interaction;

import android.view.View;

/**
 * Passes the last query to the third search provider.
 */
class SearchScreenLayoutClosure13
        implements View.OnClickListener {
    final SearchScreenLayout owner;

    SearchScreenLayoutClosure13(SearchScreenLayout owner) {
        this.owner = owner;
    }

    public void onClick(View v) {
        owner.activity.searchWeb(owner.searchQuery);
    }
}
