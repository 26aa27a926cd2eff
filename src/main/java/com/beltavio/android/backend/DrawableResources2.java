/*
 * Holds a single compile-time int constant for the app icon drawable.
 */
package com.beltavio.android.backend;

public final class DrawableResources2 {

    public static final int spot_app_icon = 2130903050;

}
