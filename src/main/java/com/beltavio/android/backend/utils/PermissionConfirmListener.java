/*
 * Reads the activity, permission and request code from the PermissionRequestTask that built the
 * dialog, and passes them to requestPermissions. The answer arrives later in the activity's
 * permission result callback under that code.
 */
package com.beltavio.android.backend.utils;

import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

/**
 * Positive button: asks for the permission with the stored request code.
 */
class PermissionConfirmListener implements DialogInterface.OnClickListener {
    final  PermissionRequestTask outer;

    PermissionConfirmListener(PermissionRequestTask outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ActivityCompat.requestPermissions(this.outer.activity, new String[]{this.outer.permission}, this.outer.requestCode);
    }
}
