/*
 * Click listener that hands the owner's stored searchQuery to the activity's searchWikipedia when
 * its view is clicked.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.view.View;

/**
 * Passes the last query to the second search provider.
 */
class WikipediaSearchItemListener
        implements View.OnClickListener {
    final SearchScreenLayout owner;

    WikipediaSearchItemListener(SearchScreenLayout owner) {
        this.owner = owner;
    }

    public void onClick(View v) {
        owner.activity.searchWikipedia(owner.searchQuery);
    }
}
