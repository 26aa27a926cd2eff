package com.beltavio.android.lbs.views.layers.interaction;

import android.view.View;

/**
 * Only turns the expand-groups toggle on, never off.
 */
class SearchScreenLayoutClosure23
        implements View.OnClickListener {
    final SearchScreenLayout owner;

    SearchScreenLayoutClosure23(SearchScreenLayout owner) {
        this.owner = owner;
    }

    public void onClick(View v) {
        if (!owner.expandGroupsToggle.isChecked()) {
            owner.expandGroupsToggle.performClick();
        }
    }
}
