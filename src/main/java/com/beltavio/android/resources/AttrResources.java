/*
 * Defines int constants whose values all begin 0x7f01 but are not sorted: the fields appear in
 * alphabetical order while the numbers jump around, so a field's position gives no hint of its
 * value. Every value is distinct within the class, and each of the other classes alongside it uses
 * a different upper half, so no value here equals a constant there. As compile-time constants they
 * are copied into any class that reads them, so a changed number takes effect there only after
 * recompiling.
 */
package com.beltavio.android.resources;

public final class AttrResources {
   public static final int bannerActionButtonTextAppearance=0x7f010006;
   public static final int bannerDismissButtonDrawable=0x7f010004;
   /**
    * bannerFontPath holds 0x7f010000, the lowest value here, although it is the third field
    * listed; the seven banner fields together fill 0x7f010000 to 0x7f010006 in a different order
    * from their names.
    */
   public static final int bannerFontPath=0x7f010000;
   public static final int bannerNoDismissButton=0x7f010005;
   public static final int bannerPrimaryColor=0x7f010002;
   public static final int bannerSecondaryColor=0x7f010003;
   public static final int bannerTextAppearance=0x7f010001;
   public static final int buttonSize=0x7f01011b;
   public static final int cardBackgroundColor=0x7f0100b5;
   public static final int cardCornerRadius=0x7f0100b6;
   public static final int cardElevation=0x7f0100b7;
   public static final int cardMaxElevation=0x7f0100b8;
   /**
    * 0x7f0100ba is one above cardUseCompatPadding's 0x7f0100b9 even though this field is declared
    * first, another place where name order and number order differ.
    */
   public static final int cardPreventCornerOverlap=0x7f0100ba;
   public static final int cardUseCompatPadding=0x7f0100b9;
   public static final int circleCrop=0x7f0100ee;
   public static final int colorScheme=0x7f01011c;
   public static final int contentPadding=0x7f0100bb;
   public static final int contentPaddingBottom=0x7f0100bf;
   public static final int contentPaddingLeft=0x7f0100bc;
   public static final int contentPaddingRight=0x7f0100bd;
   public static final int contentPaddingTop=0x7f0100be;
   public static final int font=0x7f0100e7;
   public static final int fontProviderAuthority=0x7f0100e0;
   public static final int fontProviderCerts=0x7f0100e3;
   public static final int fontProviderFetchStrategy=0x7f0100e4;
   public static final int fontProviderFetchTimeout=0x7f0100e5;
   public static final int fontProviderPackage=0x7f0100e1;
   public static final int fontProviderQuery=0x7f0100e2;
   public static final int fontStyle=0x7f0100e6;
   public static final int fontWeight=0x7f0100e8;
   public static final int imageAspectRatio=0x7f0100ed;
   public static final int imageAspectRatioAdjust=0x7f0100ec;
   public static final int inAppMessageBannerStyle=0x7f010016;
   public static final int messageCenterDividerColor=0x7f010011;
   public static final int messageCenterEmptyMessageText=0x7f010010;
   public static final int messageCenterEmptyMessageTextAppearance=0x7f01000f;
   public static final int messageCenterItemBackground=0x7f01000a;
   public static final int messageCenterItemDateTextAppearance=0x7f01000c;
   public static final int messageCenterItemIconEnabled=0x7f010012;
   public static final int messageCenterItemIconPlaceholder=0x7f010013;
   public static final int messageCenterItemTitleTextAppearance=0x7f01000b;
   public static final int messageCenterStyle=0x7f010017;
   public static final int messageNotSelectedText=0x7f01000e;
   public static final int messageNotSelectedTextAppearance=0x7f01000d;
   /**
    * mixed_content_mode carries 0x7f010143, the largest value in the class.
    */
   public static final int mixed_content_mode=0x7f010143;
   public static final int optCardBackgroundColor=0x7f010007;
   public static final int optCardCornerRadius=0x7f010008;
   public static final int optCardElevation=0x7f010009;
   public static final int scopeUris=0x7f01011d;
   public static final int ua_state_highlighted=0x7f010014;
   public static final int urbanAirshipFontPath=0x7f010015;
}
