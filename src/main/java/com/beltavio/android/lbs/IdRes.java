/*
 * Holds four view id constants with consecutive values 2131886080 through 2131886083.
 */
package com.beltavio.android.lbs;

public final class IdRes {
    public static final int capture = 2131886080;
    public static final int encode = 2131886081;
    public static final int history = 2131886082;

    public static final int ua_mc_action_mode = 2131886083;

}
