package com.beltavio.android.lbs.views.layers.interaction;

import android.content.DialogInterface;

/**
 * Negative button of the filter dialog; cancelling fires the cancel listener, which restores the
 * previous selection.
 */
class SearchScreenLayoutClosure10x3
        implements DialogInterface.OnClickListener {
    final SearchScreenLayoutClosure10 owner;

    SearchScreenLayoutClosure10x3(SearchScreenLayoutClosure10 owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
