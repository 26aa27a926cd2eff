package com.beltavio.android.lbs.views.layers.interaction;

/**
 * Restores the expand-groups state saved before a search.
 */
class SearchScreenLayoutClosure5x2
        implements Runnable {
    final SearchScreenLayoutClosure5 owner;
    final boolean checked;

    SearchScreenLayoutClosure5x2(SearchScreenLayoutClosure5 owner, boolean checked) {
        this.owner = owner;
        this.checked = checked;
    }

    public void run() {
        owner.layout.expandGroupsToggle.setChecked(checked);
    }
}
