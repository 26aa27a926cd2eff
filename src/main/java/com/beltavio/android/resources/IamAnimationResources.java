/*
 * Four int constants fill 0x7f060000 to 0x7f060003 in listed order, under an upper half that none
 * of the other classes alongside it uses.
 */
package com.beltavio.android.resources;

public final class IamAnimationResources {
   public static final int ua_iam_slide_in_bottom=0x7f060000;
   public static final int ua_iam_slide_in_top=0x7f060001;
   public static final int ua_iam_slide_out_bottom=0x7f060002;
   public static final int ua_iam_slide_out_top=0x7f060003;
}
