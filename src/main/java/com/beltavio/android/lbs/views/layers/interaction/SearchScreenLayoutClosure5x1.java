package com.beltavio.android.lbs.views.layers.interaction;

/**
 * Collapses the groups.
 */
class SearchScreenLayoutClosure5x1
        implements Runnable {
    final SearchScreenLayoutClosure5 owner;

    SearchScreenLayoutClosure5x1(SearchScreenLayoutClosure5 owner) {
        this.owner = owner;
    }

    public void run() {
        owner.layout.expandGroupsToggle.setChecked(false);
    }
}
