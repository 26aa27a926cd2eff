/*
 * Holds five public compile-time int constants, so code that reads them gets the values inlined
 * and must be recompiled if one changes.
 */
package com.android.vending.expansion.a;

public final class g {
    public static final int ButtonBackground = 0x7f0b00fd;
    public static final int NotificationText = 0x7f0b00c3;
    public static final int NotificationTextSecondary = 0x7f0b0019;
    public static final int NotificationTextShadow = 0x7f0b0102;
    public static final int NotificationTitle = 0x7f0b00c4;
}
