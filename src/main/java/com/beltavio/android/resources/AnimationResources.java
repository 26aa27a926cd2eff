/*
 * Holds eleven int constants whose values run from 0x7f05000a to 0x7f050014 without gaps,
 * increasing in the same order as the names, and all share the upper half 0x7f05, which no other
 * constant class here uses.
 */
package com.beltavio.android.resources;

public final class AnimationResources {
   public static final int fadein=0x7f05000a;
   public static final int fadeout=0x7f05000b;
   public static final int push_bottom_in=0x7f05000c;
   public static final int push_bottom_out=0x7f05000d;
   public static final int push_left_in=0x7f05000e;
   public static final int push_left_out=0x7f05000f;
   public static final int push_right_in=0x7f050010;
   public static final int push_right_out=0x7f050011;
   public static final int push_top_in=0x7f050012;
   public static final int push_top_out=0x7f050013;
   public static final int rotation=0x7f050014;
}
