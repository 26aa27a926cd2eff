/*
 * Spinner listener that reruns the search with the field's text and the
 * PerformExtendedSearchAction mapped to the chosen tag key. When expand-groups is on, it posts
 * CollapseGroups and RestoreExpandGroups to a Handler on the current thread, both 100 ms ahead.
 * The groups are then collapsed and expanded again around the new results.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import at.ixdavan.bauinf.db.screen.PerformExtendedSearchAction;

import java.util.List;

/**
 * Reruns the search for the chosen tag group while keeping the expand-groups state.
 */
class TagGroupSelectedListener
        implements AdapterView.OnItemSelectedListener {
    final SearchScreenLayout layout;
    final List allTags;

    TagGroupSelectedListener(SearchScreenLayout layout, List allTags) {
        this.layout = layout;
        this.allTags = allTags;
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        boolean checked = layout.expandGroupsToggle.isChecked();
        Handler handler = new Handler();

        if (checked) {
            // Collapsed 100 ms later, then restored after the rebuild below; both posts share the
            // same delay and run in posting order.
            handler.postDelayed(new CollapseGroups(this), 100L);
        }

        // position indexes allTags, so that list must follow the spinner's item order.
        String key = (String) allTags.get(position);
        // A key with no entry yields null, which performSearch then receives as its action.
        PerformExtendedSearchAction groupSearch = layout.tagGroups.get(key);

        // A tag with no group clears all filter rows before searching.
        if (groupSearch == null) {
            layout.filtersList.removeAllViews();
        }

        layout.performSearch(layout.searchText.getText().toString(), groupSearch, null);

        if (checked) {
            handler.postDelayed(new RestoreExpandGroups(this, checked), 100L);
        }
    }

    public void onNothingSelected(AdapterView<?> parent) {
        // With nothing selected, falls back to the all-tags index.
        SearchScreenLayout.selectSpinnerPosition(layout, layout.allTagsIndex);
    }
}
