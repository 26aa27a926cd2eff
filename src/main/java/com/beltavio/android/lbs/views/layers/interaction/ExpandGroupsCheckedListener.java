/*
 * Change listener of the expand-groups toggle that shows or hides one view and the filter summary
 * that appears in collapsed mode.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.view.View;
import android.widget.CompoundButton;

/**
 * Shows the given view with the toggle; the filter text and tag details show only while collapsed
 * and tags are in use.
 */
class ExpandGroupsCheckedListener
        implements CompoundButton.OnCheckedChangeListener {
    final SearchScreenLayout owner;
    final View view;

    ExpandGroupsCheckedListener(SearchScreenLayout owner, View view) {
        this.owner = owner;
        this.view = view;
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        view.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        // For example, toggle off with tags in use shows the text; toggle on, or tags unused,
        // hides it.
        owner.filterSelectionText.setVisibility(!isChecked && owner.useTagsCheckbox.isChecked() ? View.VISIBLE : View.GONE);
        // Kept in step with the filter text's visibility.
        owner.expandTagDetails.setVisibility(owner.filterSelectionText.getVisibility());
        // The filter list is made visible in both states.
        owner.filtersList.setVisibility(View.VISIBLE);
    }
}
