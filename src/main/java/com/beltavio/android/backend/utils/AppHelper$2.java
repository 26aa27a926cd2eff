package com.beltavio.android.backend.utils;

/**
 * Runs AppHelper.applyMode with mode 0.
 */
final class AppHelper$2 implements Runnable {
    @Override
    public void run() {
        AppHelper.applyMode(0);
    }
}
