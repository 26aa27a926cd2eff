/*
 * Cancel button handler for the tag filter dialog.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.content.DialogInterface;

/**
 * Negative button of the filter dialog; cancelling fires the cancel listener, which restores the
 * previous selection.
 */
class CancelTagFilterListener
        implements DialogInterface.OnClickListener {
    final OpenTagFilterDialog owner;

    CancelTagFilterListener(OpenTagFilterDialog owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int which) {
        // cancel, unlike dismiss, triggers the dialog's OnCancelListener, which is where the
        // snapshot is restored.
        dialog.cancel();
    }
}
