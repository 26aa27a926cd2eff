/*
 * Click listener that forwards a click on its view to the owner's group spinner, so the spinner
 * opens as if tapped directly.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.view.View;

/**
 * Forwards the click to open the group spinner.
 */
class OpenTagGroupSpinner
        implements View.OnClickListener {
    final SearchScreenLayout owner;

    OpenTagGroupSpinner(SearchScreenLayout owner) {
        this.owner = owner;
    }

    public void onClick(View v) {
        owner.searchParametersGroupSpinner.performClick();
    }
}
