/*
 * Runnable that unchecks the owner layout's expand-groups toggle, which fires the toggle's change
 * listeners when the value changes.
 */
package com.beltavio.android.lbs.views.layers.interaction;

/**
 * Collapses the groups.
 */
class CollapseGroups
        implements Runnable {
    final TagGroupSelectedListener owner;

    CollapseGroups(TagGroupSelectedListener owner) {
        this.owner = owner;
    }

    public void run() {
        owner.layout.expandGroupsToggle.setChecked(false);
    }
}
