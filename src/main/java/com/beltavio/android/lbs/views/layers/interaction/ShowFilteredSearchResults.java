/*
 * Runnable that FilteredSearchTask posts to the UI thread. It shows or hides the no-results
 * fallback, hides the progress indicator, writes the three prepared labels into the notification,
 * filter-selection and count views, and shows the refresh frame.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.view.View;
import java.util.List;

/**
 * Applies the outcome of a filtered search on the UI thread.
 */
class ShowFilteredSearchResults
        implements Runnable {
    final FilteredSearchTask owner;
    final List results;
    final String firstLabel;
    final String secondLabel;
    final String thirdLabel;

    ShowFilteredSearchResults(FilteredSearchTask owner, List results, String firstLabel, String secondLabel, String thirdLabel) {
        this.owner = owner;
        this.results = results;
        this.firstLabel = firstLabel;
        this.secondLabel = secondLabel;
        this.thirdLabel = thirdLabel;
    }

    public void run() {
        // The provider fallback appears only when nothing was found for a non-empty query; an
        // empty query with no results shows no fallback.
        if ((results.size() == 0) && (owner.layout.searchQuery != null) && (!owner.layout.searchQuery.isEmpty())) {
            // The provider entries are bound before the fallback becomes visible, so it never
            // shows unbound.
            owner.layout.bindSearchProviders();
            owner.layout.noResultsFallback.setVisibility(View.VISIBLE);
        } else {
            owner.layout.noResultsFallback.setVisibility(View.GONE);
        }

        // Visibility 4 hides the progress but keeps its space; 0 shows the refresh frame.
        owner.layout.searchProgress.setVisibility(View.INVISIBLE);
        // The labels were built on the background thread; only setting them happens here, because
        // views must be changed on the UI thread.
        owner.layout.searchResultNotificationText.setText(firstLabel);
        owner.layout.filterSelectionText.setText(secondLabel);
        owner.layout.searchResultCount.setText(thirdLabel);
        owner.layout.searchRefreshFrame.setVisibility(View.VISIBLE);
    }
}
