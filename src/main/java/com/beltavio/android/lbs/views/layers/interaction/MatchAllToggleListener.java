/*
 * Click listener on the match-all toggle that reruns the search so the changed match mode takes
 * effect at once.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.view.View;

/**
 * Searches the untrimmed field text, unlike the key and timer paths, which trim.
 */
class MatchAllToggleListener
        implements View.OnClickListener {
    final SearchScreenLayout owner;

    MatchAllToggleListener(SearchScreenLayout owner) {
        this.owner = owner;
    }

    public void onClick(View v) {
        owner.search(owner.searchText.getText().toString());
    }
}
