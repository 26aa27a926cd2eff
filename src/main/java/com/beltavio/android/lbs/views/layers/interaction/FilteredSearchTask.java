/*
 * Runs a POI search for the given selection on a background thread, then hands the results and
 * three label strings to ShowFilteredSearchResults on the UI thread. The searchId read at the
 * start is compared after the lookup; a different value means another search has started, and then
 * nothing is grouped or posted.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.lbs.ResourceIds;

import java.util.List;
import java.util.Set;

/**
 * Background run of a filtered search; it posts the labels to the UI thread only if no newer
 * search has started since.
 */
class FilteredSearchTask
        implements Runnable {
    final SearchScreenLayout layout;
    final Set selection;
    final String queryText;
    final String subtitle;

    FilteredSearchTask(SearchScreenLayout layout, Set selection, String queryText, String subtitle) {
        this.layout = layout;
        this.selection = selection;
        this.queryText = queryText;
        this.subtitle = subtitle;
    }

    public void run() {
        AppHelper.forceGc();
        // Read before the slow lookup so a change of searchId meanwhile is caught.
        int id = layout.searchId;
        // Uses the layout's searchQuery and the match-all toggle as they are at run time;
        // queryText only feeds the label.
        List results = layout.activity.searchPois(layout.searchQuery, selection, layout.matchAllToggle.isChecked());

        // results of a search that has been superseded meanwhile are dropped
        if (id == layout.searchId) {
            // An empty result leaves the adapter's groups as they were, but the count label still
            // reads the adapter.
            if (results.size() > 0) {
                layout.resultAdapter.groupCategories(results);
            }

            // For example, queryText "cafe" gives the searched_for string, a space, then "cafe".
            String firstLabel = AppHelper.getStringRes(ResourceIds.searched_for) + " " + queryText;
            String thirdLabel = AppHelper.getStringRes(ResourceIds.found_items) + " " + layout.resultAdapter.getCount();
            AppHelper.runOnUiThread(new ShowFilteredSearchResults(this, results, firstLabel, subtitle, thirdLabel));
        }
    }
}
