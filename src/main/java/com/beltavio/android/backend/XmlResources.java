/*
 * Holds one compile-time int identifier for the preferences XML resource.
 */
package com.beltavio.android.backend;

public final class XmlResources {
    public static final int preferences = 2131165184;
}
