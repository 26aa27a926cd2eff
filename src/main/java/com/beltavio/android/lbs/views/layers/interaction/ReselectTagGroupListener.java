/*
 * Click listener that passes the spinner's current selected position back to
 * selectSpinnerPosition. A click therefore reapplies the same group without the user picking
 * another item.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.view.View;

/**
 * Reapplies the group currently selected in the spinner.
 */
class ReselectTagGroupListener
        implements View.OnClickListener {
    final SearchScreenLayout owner;

    ReselectTagGroupListener(SearchScreenLayout owner) {
        this.owner = owner;
    }

    public void onClick(View v) {
        SearchScreenLayout.selectSpinnerPosition(owner, owner.searchParametersGroupSpinner.getSelectedItemPosition());
    }
}
