/*
 * Declares distinct int constants that all begin 0x7f0a, ordered by name, not by value. The
 * numbers have gaps; for instance 0x7f0a0055 is followed by 0x7f0a0063, so adding one to a
 * constant does not reliably give the next field's value. Since the fields are compile-time
 * constants, code that reads them holds its own copy, and changes here reach it only on
 * recompilation.
 */
package com.beltavio.android.resources;

public final class DimenResources {
   public static final int badge_icon_height=0x7f0a0050;
   public static final int badge_icon_margin=0x7f0a0051;
   public static final int badge_icon_width=0x7f0a0052;
   public static final int cardview_compat_inset_shadow=0x7f0a0053;
   public static final int cardview_default_elevation=0x7f0a0054;
   public static final int cardview_default_radius=0x7f0a0055;
   public static final int compat_button_inset_horizontal_material=0x7f0a0063;
   public static final int compat_button_inset_vertical_material=0x7f0a0064;
   public static final int compat_button_padding_horizontal_material=0x7f0a0065;
   public static final int compat_button_padding_vertical_material=0x7f0a0066;
   public static final int compat_control_corner_material=0x7f0a0067;
   public static final int flow_gallery_height=0x7f0a006a;
   public static final int flow_gallery_left_right_btn_width=0x7f0a006b;
   public static final int flow_gallery_visual_edge_indicator=0x7f0a006c;
   public static final int full_text_right_btn_width=0x7f0a006d;
   /**
    * half_padding at 0x7f0a006f and full_text_right_btn_width at 0x7f0a006d leave 0x7f0a006e
    * without a field in this class.
    */
   public static final int half_padding=0x7f0a006f;
   public static final int icon_height=0x7f0a0077;
   public static final int icon_width=0x7f0a0078;
   public static final int image_btn_icon_height=0x7f0a0079;
   public static final int image_btn_icon_height_small=0x7f0a007a;
   public static final int image_btn_icon_width=0x7f0a007b;
   public static final int notification_action_icon_size=0x7f0a007e;
   public static final int notification_action_text_size=0x7f0a007f;
   public static final int notification_big_circle_margin=0x7f0a0080;
   /**
    * 0x7f0a0016 drops below the surrounding 0x7f0a0080 and 0x7f0a0081; content_margin_start,
    * main_column_padding_top and media_narrow_margin take 0x7f0a0016 to 0x7f0a0018, and
    * right_side_padding_top takes 0x7f0a0014.
    */
   public static final int notification_content_margin_start=0x7f0a0016;
   public static final int notification_large_icon_height=0x7f0a0081;
   public static final int notification_large_icon_width=0x7f0a0082;
   public static final int notification_main_column_padding_top=0x7f0a0017;
   public static final int notification_media_narrow_margin=0x7f0a0018;
   public static final int notification_right_icon_size=0x7f0a0083;
   public static final int notification_right_side_padding_top=0x7f0a0014;
   public static final int notification_small_icon_background_padding=0x7f0a0084;
   public static final int notification_small_icon_size_as_large=0x7f0a0085;
   public static final int notification_subtext_size=0x7f0a0086;
   public static final int notification_top_pad=0x7f0a0087;
   public static final int notification_top_pad_large_text=0x7f0a0088;
   public static final int poi_action_bar_icon_margin=0x7f0a0093;
   public static final int poi_detail_corner_radius=0x7f0a0094;
   public static final int poi_detail_height_to_be_adjusted_manually=0x7f0a0095;
   public static final int poi_detail_padding=0x7f0a0096;
   public static final int poi_detail_product_icon_margin=0x7f0a0097;
   public static final int poi_thumbnail_background_corner_radius=0x7f0a0098;
   public static final int product_icon_height=0x7f0a0099;
   public static final int product_icon_width=0x7f0a009a;
   public static final int small_icon_height=0x7f0a009b;
   public static final int small_icon_width=0x7f0a009c;
   /**
    * 0x7f0a009c before and 0x7f0a009e here skip a number, and 0x7f0a00a1 skips two more, so values
    * must be read from the fields rather than computed.
    */
   public static final int standard_padding=0x7f0a009e;
   public static final int top_bar_icon_padding=0x7f0a00a1;
   /**
    * The three ua_iam_banner fields at the end hold 0x7f0a0011 to 0x7f0a0013, the lowest values in
    * the class.
    */
   public static final int ua_iam_banner_corner_radius=0x7f0a0011;
   public static final int ua_iam_banner_elevation=0x7f0a0012;
   public static final int ua_iam_banner_width=0x7f0a0013;
}
