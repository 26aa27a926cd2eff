/*
 * Runnable that sets the given view to INVISIBLE when run; like any View change, it belongs on the
 * UI thread.
 */
package com.beltavio.android.backend.utils;

import android.view.View;

/**
 * Hides the view while keeping its layout space.
 */
final class HideViewTask implements Runnable {
    final View view;

    HideViewTask(View view) {
        this.view = view;
    }

    @Override
    public void run() {
        this.view.setVisibility(View.INVISIBLE);
    }
}
