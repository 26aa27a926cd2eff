/*
 * Cancel listener for the tag filter dialog that restores the owner's selected set and checked
 * array from snapshots taken before the dialog opened. This undoes ticks that
 * TagFilterTickListener wrote straight into the live state.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.content.DialogInterface;

import java.util.Set;

/**
 * Cancel listener of the filter dialog; undoes changes the multi-choice clicks made to the live
 * selection and checked states.
 */
class RestoreTagFilterOnCancel
        implements DialogInterface.OnCancelListener {
    final OpenTagFilterDialog owner;
    /**
     * Must be a separate copy from owner.selected; if it were the same set, clear() would empty it
     * before addAll.
     */
    final Set previousSelection;
    /**
     * Read at every index of owner.checked, so it must be at least that long.
     */
    final boolean[] previousChecked;

    RestoreTagFilterOnCancel(OpenTagFilterDialog owner, Set previousSelection, boolean[] previousChecked) {
        this.owner = owner;
        this.previousSelection = previousSelection;
        this.previousChecked = previousChecked;
    }

    public void onCancel(DialogInterface dialog) {
        // restore the selection as it was before the dialog was opened
        owner.selected.clear();
        owner.selected.addAll(previousSelection);

        // Copied element by element because the dialog holds the same checked array; replacing the
        // reference would not reach it.
        for (int i = 0; i < owner.checked.length; i++) {
            owner.checked[i] = previousChecked[i];
        }
    }
}
