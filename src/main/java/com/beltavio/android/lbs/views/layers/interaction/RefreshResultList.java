/*
 * Runnable that makes the result adapter redraw from its current data. It then passes the
 * activity's current POI to the adapter as the focused item, with false as the second argument.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import com.beltavio.android.lbs.poi.ObjectOfInterest;

/**
 * Refreshes the result list and moves its highlight to the activity's current focused POI.
 */
class RefreshResultList
        implements Runnable {
    final SearchScreenLayout owner;

    RefreshResultList(SearchScreenLayout owner) {
        this.owner = owner;
    }

    public void run() {
        owner.resultAdapter.notifyDataSetChanged();
        ObjectOfInterest currentFocus = owner.activity.getCurrentPoi();
        owner.resultAdapter.setFocusedPoi(currentFocus, false);
    }
}
