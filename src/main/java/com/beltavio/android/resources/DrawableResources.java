/*
 * Assigns each name a distinct int beginning 0x7f02. Order mostly follows the name, with
 * exceptions: beltavio comes first, and the two notification_template entries carry the largest
 * numbers from the middle of the list. Some names, such as transparent and the
 * common_google_signin_btn_text_dark and _light pair, also occur in ColorResources with other
 * values, so a reference must say which class it means. The fields are compile-time constants,
 * inlined into each reading class, which needs recompiling after any value here changes.
 */
package com.beltavio.android.resources;

public final class DrawableResources {
   /**
    * Declared before app_icon although its value, 0x7f02005e, is the lowest in the class and the
    * name sorts after app_icon.
    */
   public static final int beltavio=0x7f02005e;
   public static final int app_icon=0x7f020065;
   public static final int arrow64blue2=0x7f020068;
   public static final int arrow64red2=0x7f020069;
   public static final int bt=0x7f02006c;
   public static final int button_background=0x7f02006d;
   public static final int cancel=0x7f020071;
   public static final int cancel_red=0x7f020072;
   public static final int checked=0x7f02007d;
   public static final int circle22redstart=0x7f02007e;
   public static final int clear_text_symbol=0x7f02007f;
   public static final int clear_text_symbol_black=0x7f020080;
   public static final int close_button_gray=0x7f020081;
   /**
    * The nineteen fields from common_full_open_on_phone to
    * common_google_signin_btn_text_light_normal_background take the unbroken run 0x7f0200ac to
    * 0x7f0200be, one step per field in listed order.
    */
   public static final int common_full_open_on_phone=0x7f0200ac;
   public static final int common_google_signin_btn_icon_dark=0x7f0200ad;
   public static final int common_google_signin_btn_icon_dark_focused=0x7f0200ae;
   public static final int common_google_signin_btn_icon_dark_normal=0x7f0200af;
   public static final int common_google_signin_btn_icon_dark_normal_background=0x7f0200b0;
   public static final int common_google_signin_btn_icon_disabled=0x7f0200b1;
   public static final int common_google_signin_btn_icon_light=0x7f0200b2;
   public static final int common_google_signin_btn_icon_light_focused=0x7f0200b3;
   public static final int common_google_signin_btn_icon_light_normal=0x7f0200b4;
   public static final int common_google_signin_btn_icon_light_normal_background=0x7f0200b5;
   /**
    * common_google_signin_btn_text_dark is 0x7f0200b6 here, while the same name in ColorResources
    * is 0x7f0d00b2; the two are different numbers and cannot be swapped.
    */
   public static final int common_google_signin_btn_text_dark=0x7f0200b6;
   public static final int common_google_signin_btn_text_dark_focused=0x7f0200b7;
   public static final int common_google_signin_btn_text_dark_normal=0x7f0200b8;
   public static final int common_google_signin_btn_text_dark_normal_background=0x7f0200b9;
   public static final int common_google_signin_btn_text_disabled=0x7f0200ba;
   public static final int common_google_signin_btn_text_light=0x7f0200bb;
   public static final int common_google_signin_btn_text_light_focused=0x7f0200bc;
   public static final int common_google_signin_btn_text_light_normal=0x7f0200bd;
   public static final int common_google_signin_btn_text_light_normal_background=0x7f0200be;
   public static final int corsshair_green=0x7f0200c2;
   public static final int crossfade200greencenter=0x7f0200c3;
   public static final int crosshair_orange=0x7f0200c4;
   public static final int current_floor=0x7f0200c5;
   /**
    * db_icon at 0x7f0200ce, db_icon_add at 0x7f0200cf and db_icon_loaded at 0x7f0200d1 leave
    * 0x7f0200d0 without a field here.
    */
   public static final int db_icon=0x7f0200ce;
   public static final int db_icon_add=0x7f0200cf;
   public static final int db_icon_loaded=0x7f0200d1;
   public static final int delete=0x7f0200d5;
   public static final int download=0x7f0200d6;
   public static final int download_tag_overlay=0x7f0200d8;
   public static final int external_link_tag_overlay=0x7f0200de;
   public static final int finger_sensors=0x7f0200e0;
   public static final int flagblue=0x7f0200e1;
   public static final int googleg_disabled_color_18=0x7f0200f3;
   public static final int googleg_standard_color_18=0x7f0200f4;
   public static final int help=0x7f0200f6;
   public static final int hide_map=0x7f0200f7;
   public static final int ic_status_mylocation=0x7f0200fc;
   /**
    * launcher_icon at 0x7f020112 follows ic_status_mylocation at 0x7f0200fc, a jump of 22.
    */
   public static final int launcher_icon=0x7f020112;
   public static final int list_item_bg_normal=0x7f020113;
   public static final int list_item_bg_pressed=0x7f020114;
   public static final int list_selector=0x7f020115;
   public static final int loading=0x7f020116;
   public static final int location=0x7f020117;
   public static final int location_pin=0x7f020118;
   public static final int location_pin_migros_orange=0x7f020119;
   public static final int lpms_sensors=0x7f02011a;
   public static final int main_menu_close_app=0x7f02011b;
   public static final int main_menu_google_maps=0x7f02011c;
   public static final int main_menu_my_position=0x7f02011e;
   public static final int main_menu_my_tours=0x7f02011f;
   public static final int map=0x7f020125;
   public static final int marker=0x7f020126;
   public static final int memsense_sensors=0x7f020127;
   public static final int minus=0x7f02012d;
   public static final int my_position_on_other_floor=0x7f02012f;
   public static final int needle100=0x7f020130;
   public static final int no_tour=0x7f020133;
   public static final int notification_action_background=0x7f02013a;
   public static final int notification_bg=0x7f02013b;
   public static final int notification_bg_low=0x7f02013c;
   public static final int notification_bg_low_normal=0x7f02013d;
   public static final int notification_bg_low_pressed=0x7f02013e;
   public static final int notification_bg_normal=0x7f02013f;
   public static final int notification_bg_normal_pressed=0x7f020140;
   public static final int notification_icon_background=0x7f020141;
   /**
    * notification_template_icon_bg and notification_template_icon_low_bg hold 0x7f0201ea and
    * 0x7f0201eb, the two largest values in the class, yet sit between notification_icon_background
    * (0x7f020141) and notification_tile_bg (0x7f020142).
    */
   public static final int notification_template_icon_bg=0x7f0201ea;
   public static final int notification_template_icon_low_bg=0x7f0201eb;
   public static final int notification_tile_bg=0x7f020142;
   public static final int notify_panel_notification_icon_bg=0x7f020143;
   public static final int ok=0x7f020144;
   public static final int ok_green=0x7f020145;
   public static final int photography=0x7f020146;
   public static final int plus=0x7f020153;
   public static final int rounded_corners_rectangle=0x7f020177;
   public static final int rounded_corners_rectangle_top_down_gradient=0x7f020178;
   public static final int rounded_corners_thumbnail_rectangle=0x7f020179;
   public static final int route_direction_arrow=0x7f02017a;
   public static final int route_start_icon=0x7f02017b;
   public static final int route_to=0x7f02017d;
   public static final int scanner_symbol=0x7f02017e;
   public static final int select_floors_var=0x7f020183;
   public static final int select_next_down_floor_var=0x7f020184;
   public static final int select_next_up_floor_var=0x7f020185;
   public static final int sensor_condition_setze=0x7f020186;
   public static final int share_via_barcode=0x7f020188;
   public static final int show_map=0x7f020198;
   public static final int smartphone=0x7f0201a8;
   public static final int smartphone_sensors=0x7f0201a9;
   public static final int spot_app_icon=0x7f0201aa;
   public static final int spot_app_icon_1024_appyourpassion=0x7f0201ab;
   public static final int spot_app_icon_aio_area_1024=0x7f0201ac;
   public static final int start_positioning=0x7f0201b1;
   public static final int stop_positioning=0x7f0201b2;
   public static final int switched_floors_down=0x7f0201b3;
   public static final int switched_floors_up=0x7f0201b4;
   /**
    * Same name as ColorResources.transparent but a different value, 0x7f0201bd against 0x7f0d0091;
    * with both classes' static members imported on demand, an unqualified transparent does not
    * compile.
    */
   public static final int transparent=0x7f0201bd;
   public static final int ua_iam_background=0x7f0201bf;
   /**
    * From ua_ic_close to unchecked the values run without gaps from 0x7f0201c0 to 0x7f0201d3, one
    * per field in listed order.
    */
   public static final int ua_ic_close=0x7f0201c0;
   public static final int ua_ic_close_white_18dp=0x7f0201c1;
   public static final int ua_ic_image_placeholder=0x7f0201c2;
   public static final int ua_ic_notification_button_accept=0x7f0201c3;
   public static final int ua_ic_notification_button_cart=0x7f0201c4;
   public static final int ua_ic_notification_button_copy=0x7f0201c5;
   public static final int ua_ic_notification_button_decline=0x7f0201c6;
   public static final int ua_ic_notification_button_download=0x7f0201c7;
   public static final int ua_ic_notification_button_follow=0x7f0201c8;
   public static final int ua_ic_notification_button_happy=0x7f0201c9;
   public static final int ua_ic_notification_button_open_browser=0x7f0201ca;
   public static final int ua_ic_notification_button_remind=0x7f0201cb;
   public static final int ua_ic_notification_button_sad=0x7f0201cc;
   public static final int ua_ic_notification_button_share=0x7f0201cd;
   public static final int ua_ic_notification_button_thumbs_down=0x7f0201ce;
   public static final int ua_ic_notification_button_thumbs_up=0x7f0201cf;
   public static final int ua_ic_notification_button_unfollow=0x7f0201d0;
   public static final int ua_ic_urbanairship_notification=0x7f0201d1;
   public static final int ua_item_mc_background=0x7f0201d2;
   public static final int unchecked=0x7f0201d3;
   /**
    * After unchecked the numbers skip from 0x7f0201d3 to 0x7f0201e1 for watch, so values cannot be
    * inferred from their neighbours.
    */
   public static final int watch=0x7f0201e1;
   public static final int wlangps_sensors=0x7f0201e3;
   public static final int world=0x7f0201e4;
   public static final int yei_sensors=0x7f0201e7;
   /**
    * zoom_all_content, the last field, holds 0x7f0201e8, still below the 0x7f0201ea and 0x7f0201eb
    * of the notification_template fields.
    */
   public static final int zoom_all_content=0x7f0201e8;
}
