/*
 * Maps each name to a distinct int whose upper half is always 0x7f0d, listing the fields
 * alphabetically rather than by value. Several names also appear in DrawableResources with
 * different numbers, for example transparent and common_google_signin_btn_text_dark, so callers
 * must qualify them by class; importing both classes' static members on demand makes an
 * unqualified use ambiguous and it fails to compile. Because each field is a public static final
 * int set from a literal, Java inlines it into every class that reads it, and such fields can
 * serve as switch case labels.
 */
package com.beltavio.android.resources;

public final class ColorResources {
   public static final int app_color_poi_navi_symbols=0x7f0d0013;
   public static final int app_color_primary=0x7f0d0014;
   public static final int app_color_secondary=0x7f0d0015;
   public static final int app_color_transparent_primary=0x7f0d0016;
   public static final int black=0x7f0d001b;
   public static final int cardview_dark_background=0x7f0d0024;
   public static final int cardview_light_background=0x7f0d0025;
   public static final int cardview_shadow_end_color=0x7f0d0026;
   public static final int cardview_shadow_start_color=0x7f0d0027;
   public static final int chameleon_primary=0x7f0d0028;
   public static final int chameleon_secondary=0x7f0d0029;
   public static final int chameleon_transparent_primary=0x7f0d002a;
   /**
    * 0x7f0d00b2 lies far above its neighbours (0x7f0d002a before, 0x7f0d0032 after); the
    * text_dark, text_light and tint entries take 0x7f0d00b2 to 0x7f0d00b4, apart from the run
    * 0x7f0d0032 to 0x7f0d0039 held by the suffixed variants.
    */
   public static final int common_google_signin_btn_text_dark=0x7f0d00b2;
   public static final int common_google_signin_btn_text_dark_default=0x7f0d0032;
   public static final int common_google_signin_btn_text_dark_disabled=0x7f0d0033;
   public static final int common_google_signin_btn_text_dark_focused=0x7f0d0034;
   public static final int common_google_signin_btn_text_dark_pressed=0x7f0d0035;
   public static final int common_google_signin_btn_text_light=0x7f0d00b3;
   public static final int common_google_signin_btn_text_light_default=0x7f0d0036;
   public static final int common_google_signin_btn_text_light_disabled=0x7f0d0037;
   public static final int common_google_signin_btn_text_light_focused=0x7f0d0038;
   public static final int common_google_signin_btn_text_light_pressed=0x7f0d0039;
   public static final int common_google_signin_btn_tint=0x7f0d00b4;
   public static final int contents_text=0x7f0d003a;
   public static final int encode_view=0x7f0d0040;
   public static final int gray=0x7f0d0043;
   public static final int green=0x7f0d0044;
   public static final int green_primary=0x7f0d0045;
   public static final int green_secondary=0x7f0d0046;
   public static final int green_transparent_primary=0x7f0d0047;
   public static final int indicator_color=0x7f0d004b;
   public static final int light_gray=0x7f0d004c;
   public static final int lime_primary=0x7f0d004e;
   public static final int lime_secondary=0x7f0d004f;
   public static final int lime_transparent_primary=0x7f0d0050;
   public static final int list_background=0x7f0d0051;
   public static final int list_background_pressed=0x7f0d0052;
   public static final int map_buttons_background=0x7f0d0053;
   public static final int medium_gray=0x7f0d0060;
   /**
    * 0x7f0d0002 breaks the ascending run around it, falling between medium_gray at 0x7f0d0060 and
    * notification_icon_bg_color at 0x7f0d0063, so a value cannot be found from its neighbours.
    */
   public static final int notification_action_color_filter=0x7f0d0002;
   public static final int notification_icon_bg_color=0x7f0d0063;
   public static final int notification_material_background_media_default_color=0x7f0d0064;
   public static final int orange_primary=0x7f0d0065;
   public static final int orange_secondary=0x7f0d0066;
   public static final int orange_transparent_primary=0x7f0d0067;
   public static final int plan_background_color=0x7f0d006e;
   public static final int poi_detail_color=0x7f0d006f;
   public static final int poi_detail_color_gradient=0x7f0d0070;
   public static final int possible_result_points=0x7f0d0071;
   public static final int primary_text_default_material_dark=0x7f0d0077;
   public static final int red=0x7f0d007b;
   public static final int result_minor_text=0x7f0d007c;
   public static final int result_points=0x7f0d007d;
   public static final int result_text=0x7f0d007e;
   public static final int result_view=0x7f0d007f;
   public static final int ripple_material_light=0x7f0d0081;
   public static final int route_track_color=0x7f0d0082;
   public static final int secondary_text_default_material_dark=0x7f0d0083;
   public static final int secondary_text_default_material_light=0x7f0d0084;
   public static final int selected_area=0x7f0d0087;
   public static final int set_sensor_gui_color=0x7f0d0089;
   public static final int shadow_color=0x7f0d008a;
   public static final int silver=0x7f0d008b;
   public static final int status_text=0x7f0d008c;
   /**
    * Shares its name with DrawableResources.transparent, which holds 0x7f0201bd instead of
    * 0x7f0d0091.
    */
   public static final int transparent=0x7f0d0091;
   public static final int transparent_gray=0x7f0d0093;
   public static final int transparent_light_gray=0x7f0d0094;
   public static final int transparent_route_track_color=0x7f0d0096;
   public static final int transparent_white=0x7f0d0097;
   /**
    * ua_iam_primary and ua_iam_secondary take 0x7f0d0000 and 0x7f0d0001, the two lowest values in
    * the class, though they are listed near the end.
    */
   public static final int ua_iam_primary=0x7f0d0000;
   public static final int ua_iam_secondary=0x7f0d0001;
   public static final int urban_airship_blue=0x7f0d0098;
   public static final int viewfinder_laser=0x7f0d0099;
   public static final int viewfinder_mask=0x7f0d009a;
   public static final int white=0x7f0d009b;
   /**
    * yellow holds 0x7f0d009d, the largest value apart from the 0x7f0d00b2 to 0x7f0d00b4 group.
    */
   public static final int yellow=0x7f0d009d;
}
