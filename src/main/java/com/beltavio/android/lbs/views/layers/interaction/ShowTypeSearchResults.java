/*
 * Runnable that TypeSearchTask posts to the UI thread to show its outcome. It shows or hides the
 * no-results fallback, hides the progress indicator, sets the search and count labels and shows
 * the refresh frame.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.view.View;
import java.util.List;

/**
 * Applies the outcome of an info-type search on the UI thread.
 */
class ShowTypeSearchResults
        implements Runnable {
    final TypeSearchTask owner;
    final List results;
    final String searchLabel;
    final String countLabel;

    ShowTypeSearchResults(TypeSearchTask owner, List results, String searchLabel, String countLabel) {
        this.owner = owner;
        this.results = results;
        this.searchLabel = searchLabel;
        this.countLabel = countLabel;
    }

    public void run() {
        // Fallback shown only for a non-empty query that found nothing.
        if ((results.size() == 0) && (owner.layout.searchQuery != null) && (!owner.layout.searchQuery.isEmpty())) {
            owner.layout.bindSearchProviders();
            owner.layout.noResultsFallback.setVisibility(View.VISIBLE);
        } else {
            owner.layout.noResultsFallback.setVisibility(View.GONE);
        }

        // INVISIBLE rather than GONE keeps the indicator's space, so the layout does not shift.
        owner.layout.searchProgress.setVisibility(View.INVISIBLE);
        owner.layout.searchResultNotificationText.setText(searchLabel);
        // Unlike the filtered variant, filterSelectionText keeps whatever text it had.
        owner.layout.searchResultCount.setText(countLabel);
        owner.layout.searchRefreshFrame.setVisibility(View.VISIBLE);
    }
}
