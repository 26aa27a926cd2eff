/*
 * Click listener that passes the owner's stored searchQuery to the activity's searchWeb when its
 * view is clicked.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.view.View;

/**
 * Passes the last query to the third search provider.
 */
class WebSearchItemListener
        implements View.OnClickListener {
    final SearchScreenLayout owner;

    WebSearchItemListener(SearchScreenLayout owner) {
        this.owner = owner;
    }

    public void onClick(View v) {
        owner.activity.searchWeb(owner.searchQuery);
    }
}
