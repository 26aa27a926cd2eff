package com.beltavio.android.backend.utils;

import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

/**
 * Positive button: asks for the permission with the stored request code.
 */
class AppHelper$1$1 implements DialogInterface.OnClickListener {
    final  AppHelper$1 outer;

    AppHelper$1$1(AppHelper$1 outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ActivityCompat.requestPermissions(this.outer.activity, new String[]{this.outer.permission}, this.outer.requestCode);
    }
}
