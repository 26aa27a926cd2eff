/*
 * Holds a single public compile-time int constant inside a final class.
 */
package com.android.vending.expansion.downloader;

public final class layout {
    public static final int status_bar_ongoing_event_progress_bar = 0x7f0400b4;
}
