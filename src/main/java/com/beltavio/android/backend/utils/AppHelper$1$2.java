package com.beltavio.android.backend.utils;

import android.content.DialogInterface;

/**
 * Negative button: closes the dialog without requesting anything.
 */
class AppHelper$1$2 implements DialogInterface.OnClickListener {
    final  AppHelper$1 outer;

    AppHelper$1$2(AppHelper$1 outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
