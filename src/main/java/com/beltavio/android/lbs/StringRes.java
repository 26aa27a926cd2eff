/*
 * Holds a single string resource id, 2131820544, which is inlined into callers at compile time.
 */
package com.beltavio.android.lbs;

public final class StringRes {
    //airship
    public static final int ua_selected_count = 2131820544;
}
