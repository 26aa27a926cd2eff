/*
 * Holds eight public compile-time int constants, each with a distinct value, inside a final class;
 * code compiled against them keeps the inlined values until it is rebuilt.
 */
package com.android.vending.expansion.downloader;

public final class id {
    public static final int appIcon = 0x7f10009b;
    public static final int description = 0x7f100316;
    public static final int notificationLayout = 0x7f100311;
    public static final int progress_bar = 0x7f100315;
    public static final int progress_bar_frame = 0x7f100314;
    public static final int progress_text = 0x7f100312;
    public static final int time_remaining = 0x7f100313;
    public static final int title = 0x7f100013;
}
