/*
 * Gathers int identifiers for styles and themes, all declared as compile-time constants.
 */
package com.beltavio.android.backend;

public final class StyleResources {

    /**
     * Values are not ordered by name; NotificationTextSecondary at 2131427353 sits far below its
     * neighbours, so no field can be derived from another by offset.
     */
    public static final int CustomListView = 2131427585;
    public static final int NotificationText = 2131427523;
    public static final int NotificationTextSecondary = 2131427353;
    public static final int NotificationTextShadow = 2131427586;
    public static final int NotificationTitle = 2131427524;
    
    public static final int appFont = 2131427734;

    public static final int ButtonBackground = 2131427581;
    public static final int CaptureTheme = 2131427582;
    public static final int ResultButton = 2131427587;
    public static final int ShareButton = 2131427588;
    
    public static final int BeltavioLbsTheme = 2131427525;
}
