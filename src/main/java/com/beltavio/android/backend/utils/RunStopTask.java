/*
 * Looks up AppHelper.stopTask only when run, so it runs the current one.
 */
package com.beltavio.android.backend.utils;

/**
 * Runs the stop task of AppHelper (mode 0).
 */
final class RunStopTask implements Runnable {
    @Override
    public void run() {
        AppHelper.stopTask.run();
    }
}
