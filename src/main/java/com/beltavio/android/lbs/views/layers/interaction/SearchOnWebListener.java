/*
 * Click listener that starts the activity's background service with the owner's last search query,
 * taken from searchQuery.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.view.View;

/**
 * Passes the last query to the first search provider.
 */
class SearchOnWebListener
        implements View.OnClickListener {
    final SearchScreenLayout owner;

    SearchOnWebListener(SearchScreenLayout owner) {
        this.owner = owner;
    }

    public void onClick(View v) {
        owner.activity.startBackgroundService(owner.searchQuery);
    }
}
