/*
 * Holds one constant, preferences, with value 2131165184, inlined at compile time.
 */
package com.beltavio.android.lbs;

public final class XmlRes {
    public static final int preferences = 2131165184;
}
