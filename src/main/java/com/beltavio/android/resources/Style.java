/*
 * Four int constants with consecutive values, from 2131886080 for capture to 2131886083 for
 * ua_mc_action_mode.
 */
package com.beltavio.android.resources;

public final class Style {
	public static final int capture = 2131886080;
	public static final int encode = 2131886081;
	public static final int history = 2131886082;
	public static final int ua_mc_action_mode = 2131886083;

}
