/*
 * Holds one compile-time int constant, ua_selected_count, in a final class.
 */
package com.beltavio.android.resources;

public final class Plurals {
	public static final int ua_selected_count = 2131820544;

}
