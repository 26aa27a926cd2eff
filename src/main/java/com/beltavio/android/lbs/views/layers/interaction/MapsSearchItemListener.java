/*
 * Click listener that passes the layout's stored searchQuery, not the live field text, to
 * AppHelper.openMapSearch.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.view.View;

import com.beltavio.android.backend.utils.AppHelper;

/**
 * Hands the last query to an outside search instead of the local lookup.
 */
class MapsSearchItemListener
        implements View.OnClickListener {
    final SearchScreenLayout owner;

    MapsSearchItemListener(SearchScreenLayout owner) {
        this.owner = owner;
    }

    public void onClick(View v) {
        AppHelper.openMapSearch(owner.searchQuery);
    }
}
