/*
 * Declares two int constants, 0x7f0c0000 and 0x7f0c0005, with none of the numbers between them
 * used here.
 */
package com.beltavio.android.resources;

public final class BoolResources {
   public static final int abc_action_bar_embed_tabs=0x7f0c0000;
   public static final int urbanAirshipPushInProduction=0x7f0c0005;
}
