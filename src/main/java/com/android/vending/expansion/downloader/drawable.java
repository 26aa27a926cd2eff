/*
 * Holds a single public compile-time int constant inside a final class.
 */
package com.android.vending.expansion.downloader;

public final class drawable {
    public static final int notify_panel_notification_icon_bg = 0x7f020143;
}
