/*
 * Holds three consecutive int identifiers, 2131886080 to 2131886082, for capture, encode and
 * history.
 */
package com.beltavio.android.backend;

public final class TabResources {
    public static final int history = 2131886082;

    public static final int capture = 2131886080;

    public static final int encode = 2131886081;
}
