package com.beltavio.android.lbs.views.layers.interaction;

import android.view.View;

/**
 * Passes the last query to the second search provider.
 */
class SearchScreenLayoutClosure14
        implements View.OnClickListener {
    final SearchScreenLayout owner;

    SearchScreenLayoutClosure14(SearchScreenLayout owner) {
        this.owner = owner;
    }

    public void onClick(View v) {
        owner.activity.searchWikipedia(owner.searchQuery);
    }
}
