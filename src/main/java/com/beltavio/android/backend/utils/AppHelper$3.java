package com.beltavio.android.backend.utils;

/**
 * Runs AppHelper.applyMode with mode 1.
 */
final class AppHelper$3 implements Runnable {
    @Override
    public void run() {
        AppHelper.applyMode(1);
    }
}
