/*
 * Captures the message and duration at construction and builds the toast only when run, using
 * AppHelper's stored context. The duration goes straight to Toast.makeText, for example
 * Toast.LENGTH_SHORT.
 */
package com.beltavio.android.backend.utils;

import android.widget.Toast;

/**
 * Shows a toast only when AppHelper is ready; otherwise the message is dropped.
 */
final class ShowToastTask implements Runnable {
    final String message;

    final int duration;

    ShowToastTask(String message, int duration) {
        this.message = message;
        this.duration = duration;
    }

    @Override
    public void run() {
        if (AppHelper.isReady()) {
            Toast.makeText(AppHelper.instance.context, this.message, this.duration).show();
        }
    }
}
