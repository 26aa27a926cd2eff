/*
 * Click handler of the clear button, working on the owner SearchScreenLayout's shared search
 * state.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.view.View;

import com.beltavio.android.backend.utils.AppHelper;

/**
 * Clear button: resets the controller, empties the field and results, then reruns the search with
 * empty text.
 */
class ClearSearchTextListener
        implements View.OnClickListener {
    final SearchScreenLayout owner;

    ClearSearchTextListener(SearchScreenLayout owner) {
        this.owner = owner;
    }

    public void onClick(View view) {
        // a pending delayed search is dropped
        if (owner.searchTimer != null) {
            owner.searchTimer.cancel();
            owner.searchTimer = null;
        }
        owner.searchText.getText().clear();
        // Results, the information frame and the no-results view are cleared or hidden before the
        // new search fills them again.
        owner.resultAdapter.clearResults();
        owner.searchInformationFrame.setVisibility(View.GONE);
        owner.noResultsFallback.setVisibility(View.GONE);
        // The keyboard is shown so a new query can be typed straight away.
        AppHelper.showSoftInput(owner.searchText);
        AppHelper.forceGc();
        // The field was just cleared, so this always searches with an empty query.
        owner.search(owner.searchText.getText().toString().trim());
    }
}
