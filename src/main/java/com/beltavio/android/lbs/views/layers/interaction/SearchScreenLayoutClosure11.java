package com.beltavio.android.lbs.views.layers.interaction;

import android.view.View;

/**
 * Forces the expand-groups toggle on; setting it when already on does nothing.
 */
class SearchScreenLayoutClosure11
        implements View.OnClickListener {
    final SearchScreenLayout owner;

    SearchScreenLayoutClosure11(SearchScreenLayout owner) {
        this.owner = owner;
    }

    public void onClick(View v) {
        owner.expandGroupsToggle.setChecked(true);
    }
}
