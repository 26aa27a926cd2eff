/*
 * Holds one compile-time int constant, spot_app_icon, in a final class.
 */
package com.beltavio.android.resources;

public final class Drawable2 {
	public static final int spot_app_icon = 2130903050;

}
