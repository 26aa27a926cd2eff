package com.beltavio.android.lbs.views.layers.interaction;

import android.view.View;

/**
 * Passes the last query to the first search provider.
 */
class SearchScreenLayoutClosure8
        implements View.OnClickListener {
    final SearchScreenLayout owner;

    SearchScreenLayoutClosure8(SearchScreenLayout owner) {
        this.owner = owner;
    }

    public void onClick(View v) {
        owner.activity.startBackgroundService(owner.searchQuery);
    }
}
