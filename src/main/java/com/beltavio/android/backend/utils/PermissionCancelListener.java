/*
 * Paired with PermissionConfirmListener in PermissionRequestTask's dialog; cancelling leaves the
 * permission unrequested, so no permission result reaches the activity.
 */
package com.beltavio.android.backend.utils;

import android.content.DialogInterface;

/**
 * Negative button: closes the dialog without requesting anything.
 */
class PermissionCancelListener implements DialogInterface.OnClickListener {
    final  PermissionRequestTask outer;

    PermissionCancelListener(PermissionRequestTask outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
