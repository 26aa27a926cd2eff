package com.beltavio.android.backend.utils;

/**
 * Listener for the status of the backend; {@link com.beltavio.android.backend.BackgroundService}
 * keeps one at a time.
 */
public interface StatusListener {
}
