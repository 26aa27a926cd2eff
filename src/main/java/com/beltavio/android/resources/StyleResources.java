/*
 * Holds style resource ids as named int constants so that code can refer to styles by name. The
 * class has no methods, and the unused-warning suppression covers constants that no code
 * references. Each value is a compile-time constant, so Java inlines it into every class that
 * reads it, and changing a value takes effect only after those classes are recompiled.
 */
package com.beltavio.android.resources;

/**
 * This holds all references to style elements
 */

@SuppressWarnings("unused")
public final class StyleResources {
    /**
     * A constant only selects the intended style while its value equals the id the packaged
     * resources give that style.
     */
    public static final int BeltavioLbsTheme = 2131427525;
    public static final int Base_CardView = 2131427536;
    /**
     * The Base_Widget_UrbanAirship_* constants below each have a Widget_UrbanAirship_* counterpart
     * with the same suffix further down.
     */
    public static final int Base_Widget_UrbanAirship_InAppMessage_Banner = 2131427364;
    public static final int Base_Widget_UrbanAirship_InAppMessage_Banner_ActionButton = 2131427365;
    public static final int Base_Widget_UrbanAirship_InAppMessage_Banner_ActionButtonContainer = 2131427366;
    public static final int Base_Widget_UrbanAirship_InAppMessage_Banner_DismissButton = 2131427367;
    public static final int Base_Widget_UrbanAirship_InAppMessage_Banner_Divider = 2131427368;
    public static final int Base_Widget_UrbanAirship_InAppMessage_Banner_Text = 2131427369;
    public static final int Base_Widget_UrbanAirship_MessageCenter_Item_CheckBox = 2131427370;
    public static final int Base_Widget_UrbanAirship_MessageCenter_Item_Container = 2131427371;
    public static final int Base_Widget_UrbanAirship_MessageCenter_Item_Date = 2131427372;
    public static final int Base_Widget_UrbanAirship_MessageCenter_Item_Icon = 2131427373;
    public static final int Base_Widget_UrbanAirship_MessageCenter_Item_Title = 2131427374;
    /**
     * The names here are plain Java identifiers, so each segment is joined with an underscore.
     */
    public static final int ButtonBackground = 2131427581;
    public static final int CaptureTheme = 2131427582;
    public static final int CardView = 2131427520;
    public static final int CardView_Dark = 2131427583;
    public static final int CardView_Light = 2131427584;
    public static final int CustomListView = 2131427585;
    /**
     * The InAppMessage and MessageCenter entries come in a banner group and a message center
     * group, the latter with empty-message, item and not-selected text appearances.
     */
    public static final int InAppMessage_Banner = 2131427375;
    public static final int InAppMessage_Banner_TextAppearance = 2131427376;
    public static final int LandingPageStyle = 2131427487;
    public static final int MessageCenter = 2131427377;
    public static final int MessageCenter_EmptyMessage_TextAppearance = 2131427378;
    public static final int MessageCenter_Item_Date_TextAppearance = 2131427379;
    public static final int MessageCenter_Item_Title_TextAppearance = 2131427380;
    public static final int MessageCenter_MessageNotSelected_TextAppearance = 2131427381;
    public static final int NotificationText = 2131427523;
    public static final int NotificationTextSecondary = 2131427353;
    public static final int NotificationTextShadow = 2131427586;
    public static final int NotificationTitle = 2131427524;
    public static final int ResultButton = 2131427587;
    public static final int ShareButton = 2131427588;
    /**
     * Each of the Notification, Info, Line2, Time and Title text appearances also has a _Media
     * variant.
     */
    public static final int TextAppearance_Compat_Notification = 2131427499;
    public static final int TextAppearance_Compat_Notification_Info = 2131427500;
    public static final int TextAppearance_Compat_Notification_Info_Media = 2131427501;
    public static final int TextAppearance_Compat_Notification_Line2 = 2131427636;
    public static final int TextAppearance_Compat_Notification_Line2_Media = 2131427637;
    public static final int TextAppearance_Compat_Notification_Media = 2131427502;
    public static final int TextAppearance_Compat_Notification_Time = 2131427503;
    public static final int TextAppearance_Compat_Notification_Time_Media = 2131427504;
    public static final int TextAppearance_Compat_Notification_Title = 2131427505;
    public static final int TextAppearance_Compat_Notification_Title_Media = 2131427506;
    public static final int Widget_Compat_NotificationActionContainer = 2131427509;
    public static final int Widget_Compat_NotificationActionText = 2131427510;
    /**
     * The Widget group repeats every Base_Widget suffix and adds
     * Widget_UrbanAirship_InAppMessage_Banner_Card, which has no Base_ counterpart.
     */
    public static final int Widget_UrbanAirship_InAppMessage_Banner = 2131427391;
    public static final int Widget_UrbanAirship_InAppMessage_Banner_ActionButton = 2131427392;
    public static final int Widget_UrbanAirship_InAppMessage_Banner_ActionButtonContainer = 2131427393;
    public static final int Widget_UrbanAirship_InAppMessage_Banner_Card = 2131427394;
    public static final int Widget_UrbanAirship_InAppMessage_Banner_DismissButton = 2131427395;
    public static final int Widget_UrbanAirship_InAppMessage_Banner_Divider = 2131427396;
    public static final int Widget_UrbanAirship_InAppMessage_Banner_Text = 2131427397;
    public static final int Widget_UrbanAirship_MessageCenter_Item_CheckBox = 2131427398;
    public static final int Widget_UrbanAirship_MessageCenter_Item_Container = 2131427399;
    public static final int Widget_UrbanAirship_MessageCenter_Item_Date = 2131427400;
    public static final int Widget_UrbanAirship_MessageCenter_Item_Icon = 2131427401;
    public static final int Widget_UrbanAirship_MessageCenter_Item_Title = 2131427402;
    /**
     * appFont is the only constant named in lower camel case; code refers to it by this exact
     * spelling.
     */
    public static final int appFont = 2131427734;

}
