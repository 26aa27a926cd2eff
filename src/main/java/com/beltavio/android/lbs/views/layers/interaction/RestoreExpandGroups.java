/*
 * Runnable posted by TagGroupSelectedListener after a group search. It sets the layout's
 * expand-groups toggle back to the checked value captured before that search.
 */
package com.beltavio.android.lbs.views.layers.interaction;

/**
 * Restores the expand-groups state saved before a search.
 */
class RestoreExpandGroups
        implements Runnable {
    final TagGroupSelectedListener owner;
    final boolean checked;

    RestoreExpandGroups(TagGroupSelectedListener owner, boolean checked) {
        this.owner = owner;
        this.checked = checked;
    }

    public void run() {
        owner.layout.expandGroupsToggle.setChecked(checked);
    }
}
