/*
 * OK handler of the tag filter dialog. It swaps the filter row for a freshly built one that
 * reflects the current selection, then searches again with the field's text.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.content.DialogInterface;

/**
 * Positive button of the multi-choice filter dialog; rebuilds this filter's row in place and
 * reruns the current search so the new selection applies.
 */
class ApplyTagFilterListener
        implements DialogInterface.OnClickListener {
    final OpenTagFilterDialog owner;

    ApplyTagFilterListener(OpenTagFilterDialog owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int which) {
        // The row keeps its position: it is replaced at the same index it held.
        int index = owner.layout.filtersList.indexOfChild(owner.row);
        owner.layout.filtersList.removeViewAt(index);
        // The new row is built from the selected set as the dialog left it, and from the
        // expand-groups toggle's state at this moment.
        owner.layout.filtersList.addView(SearchScreenLayout.createFilterView(owner.layout, owner.title, owner.iconBytes, owner.items, owner.selected, owner.layout.expandGroupsToggle.isChecked()), index);
        // The untrimmed field text is searched, with null passed for the extended-search info and
        // the uuids.
        owner.layout.performSearch(owner.layout.searchText.getText().toString(), null, null);
    }
}
