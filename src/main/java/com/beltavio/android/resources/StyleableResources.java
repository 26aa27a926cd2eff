/*
 * Holds styleable attribute arrays, each followed by int constants that give a named attribute's
 * position within that array. A lookup takes the array and then the position constant to find one
 * attribute, so the two must stay in step: reordering or resizing an array means renumbering its
 * positions. The class has no methods, and all values are compile-time constants inlined into the
 * code that reads them.
 */
package com.beltavio.android.resources;

/**
 * This holds all references to styleable elements
 */

@SuppressWarnings("unused")
public final class StyleableResources {
    /**
     * BannerView has seven entries, so its positions run from 0 to 6.
     */
    public static final int[] BannerView = {2130771968, 2130771969, 2130771970, 2130771971, 2130771972, 2130771973,
            2130771974};
    /**
     * For example, position 0 selects the first entry, 2130771968.
     */
    public static final int BannerView_bannerFontPath = 0;
    public static final int BannerView_bannerTextAppearance = 1;
    public static final int BannerView_bannerPrimaryColor = 2;
    public static final int BannerView_bannerSecondaryColor = 3;
    public static final int BannerView_bannerDismissButtonDrawable = 4;
    public static final int BannerView_bannerNoDismissButton = 5;
    public static final int BannerView_bannerActionButtonTextAppearance = 6;
    /**
     * The first two entries pair with the CardView_android_* positions 0 and 1, and the remaining
     * fourteen pair with positions 2 to 15.
     */
    public static final int[] CardView = {16843071, 16843072, 2130771975, 2130771976, 2130771977, 2130772149,
            2130772150, 2130772151, 2130772152, 2130772153, 2130772154, 2130772155, 2130772156, 2130772157, 2130772158,
            2130772159};
    public static final int CardView_android_minWidth = 0;
    public static final int CardView_android_minHeight = 1;
    public static final int CardView_optCardBackgroundColor = 2;
    public static final int CardView_optCardCornerRadius = 3;
    public static final int CardView_optCardElevation = 4;
    public static final int CardView_cardBackgroundColor = 5;
    public static final int CardView_cardCornerRadius = 6;
    /**
     * Traced: position 7 selects CardView[7], which is 2130772151.
     */
    public static final int CardView_cardElevation = 7;
    public static final int CardView_cardMaxElevation = 8;
    public static final int CardView_cardUseCompatPadding = 9;
    public static final int CardView_cardPreventCornerOverlap = 10;
    public static final int CardView_contentPadding = 11;
    public static final int CardView_contentPaddingLeft = 12;
    public static final int CardView_contentPaddingRight = 13;
    public static final int CardView_contentPaddingTop = 14;
    public static final int CardView_contentPaddingBottom = 15;
    /**
     * FontFamily has six entries, matching positions 0 to 5 in the order they are declared.
     */
    public static final int[] FontFamily = {2130772192, 2130772193, 2130772194, 2130772195, 2130772196, 2130772197};
    public static final int FontFamily_fontProviderAuthority = 0;
    public static final int FontFamily_fontProviderPackage = 1;
    public static final int FontFamily_fontProviderQuery = 2;
    public static final int FontFamily_fontProviderCerts = 3;
    public static final int FontFamily_fontProviderFetchStrategy = 4;
    public static final int FontFamily_fontProviderFetchTimeout = 5;
    /**
     * The positions below are declared in descending order, so they do not follow the declaration
     * order.
     */
    public static final int[] FontFamilyFont = {2130772198, 2130772199, 2130772200};
    /**
     * fontWeight is 2 and selects 2130772200, the last entry.
     */
    public static final int FontFamilyFont_fontWeight = 2;
    public static final int FontFamilyFont_font = 1;
    /**
     * fontStyle is 0 and selects 2130772198, the first entry.
     */
    public static final int FontFamilyFont_fontStyle = 0;
    /**
     * Three entries, with positions 0 to 2 in declaration order.
     */
    public static final int[] LoadingImageView = {2130772204, 2130772205, 2130772206};
    public static final int LoadingImageView_imageAspectRatioAdjust = 0;
    public static final int LoadingImageView_imageAspectRatio = 1;
    public static final int LoadingImageView_circleCrop = 2;
    /**
     * Ten entries, each matched by one of the positions 0 to 9 that follow.
     */
    public static final int[] MessageCenter = {2130771978, 2130771979, 2130771980, 2130771981, 2130771982, 2130771983,
            2130771984, 2130771985, 2130771986, 2130771987};
    public static final int MessageCenter_messageCenterItemBackground = 0;
    public static final int MessageCenter_messageCenterItemTitleTextAppearance = 1;
    public static final int MessageCenter_messageCenterItemDateTextAppearance = 2;
    public static final int MessageCenter_messageNotSelectedTextAppearance = 3;
    public static final int MessageCenter_messageNotSelectedText = 4;
    public static final int MessageCenter_messageCenterEmptyMessageTextAppearance = 5;
    public static final int MessageCenter_messageCenterEmptyMessageText = 6;
    public static final int MessageCenter_messageCenterDividerColor = 7;
    public static final int MessageCenter_messageCenterItemIconEnabled = 8;
    public static final int MessageCenter_messageCenterItemIconPlaceholder = 9;

    /**
     * Three entries, with positions 0 to 2 for button size, color scheme and scope URIs.
     */
    public static final int[] SignInButton = {2130772251, 2130772252, 2130772253};
    public static final int SignInButton_buttonSize = 0;
    public static final int SignInButton_colorScheme = 1;
    public static final int SignInButton_scopeUris = 2;
    /**
     * A single entry, so its only position is 0.
     */
    public static final int[] States = {2130771988};
    public static final int States_ua_state_highlighted = 0;
    /**
     * Eleven entries, of which only position 9 has a named constant here.
     */
    public static final int[] TextAppearance = {16842901, 16842902, 16842903, 16842904, 16842906, 16843105, 16843106,
            16843107, 16843108, 2130771989, 2130772034};
    /**
     * Traced: position 9 selects the tenth entry, 2130771989.
     */
    public static final int TextAppearance_urbanAirshipFontPath = 9;
    /**
     * Two entries: position 0 is the banner style and position 1 is the message center style.
     */
    public static final int[] Theme = {2130771990, 2130771991};
    public static final int Theme_inAppMessageBannerStyle = 0;
    public static final int Theme_messageCenterStyle = 1;
    /**
     * A single entry, selected by position 0.
     */
    public static final int[] UAWebView = {2130772291};
    public static final int UAWebView_mixed_content_mode = 0;

}
