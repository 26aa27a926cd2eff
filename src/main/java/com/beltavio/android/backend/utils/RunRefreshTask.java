/*
 * Looks up AppHelper.refreshTask only when run, so it runs whichever task is set at that moment.
 */
package com.beltavio.android.backend.utils;

/**
 * Runs the refresh task of AppHelper (mode 1).
 */
final class RunRefreshTask implements Runnable {
    @Override
    public void run() {
        AppHelper.refreshTask.run();
    }
}
