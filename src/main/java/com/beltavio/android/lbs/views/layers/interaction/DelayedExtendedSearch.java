/*
 * Runnable holding the arguments for a later SearchScreenLayout.performSearch call. The values are
 * fixed at construction, so the search uses what was current when the runnable was made, even if
 * the layout has changed since.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import at.ixdavan.bauinf.db.screen.PerformExtendedSearchAction;

import java.util.Collection;

/**
 * Deferred call to performSearch carrying the title, extended-search info and optional uuids
 * captured when it was posted.
 */
class DelayedExtendedSearch
        implements Runnable {
    final SearchScreenLayout owner;
    final String title;
    final PerformExtendedSearchAction screenInfo;
    /**
     * May be null, as performSearch also receives null for it from ApplyTagFilterListener.
     */
    final Collection goiUuids;

    DelayedExtendedSearch(SearchScreenLayout owner, String title, PerformExtendedSearchAction screenInfo, Collection goiUuids) {
        this.owner = owner;
        this.title = title;
        this.screenInfo = screenInfo;
        this.goiUuids = goiUuids;
    }

    public void run() {
        owner.performSearch(title, screenInfo, goiUuids);
    }
}
