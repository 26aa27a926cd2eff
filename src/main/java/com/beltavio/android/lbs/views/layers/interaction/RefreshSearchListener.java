/*
 * Click listener that runs an immediate search on the search field's trimmed text. Before that it
 * cancels any pending typing-pause timer, so the timer cannot search the same text later, and it
 * hides the soft keyboard.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.view.View;

import com.beltavio.android.backend.utils.AppHelper;

/**
 * Resets the controller, hides the keyboard and searches the trimmed text.
 */
class RefreshSearchListener
        implements View.OnClickListener {
    final SearchScreenLayout owner;

    RefreshSearchListener(SearchScreenLayout owner) {
        this.owner = owner;
    }

    public void onClick(View view) {
        // a pending delayed search is dropped
        if (owner.searchTimer != null) {
            owner.searchTimer.cancel();
            owner.searchTimer = null;
        }
        AppHelper.hideSoftInput(owner.searchText);
        owner.search(owner.searchText.getText().toString().trim());
    }
}
