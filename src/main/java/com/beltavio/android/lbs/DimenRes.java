/*
 * Holds dimension resource ids as int constants in two blank-line separated blocks, whose order
 * follows neither name nor value throughout. The 162 fields take every value from 2131361792
 * through 2131361953 exactly once, so each name maps to its own id and no number in that span goes
 * unused. All are compile-time constants, so callers carry copies of the literals and must be
 * recompiled to see a changed value.
 */
package com.beltavio.android.lbs;

/**
 * Final, with no state or methods; reading a field only yields an inlined literal and does not
 * initialize the class.
 */
public final class DimenRes {
    /**
     * The first block holds most of the low ids, 2131361792 to 2131361804 apart from 2131361796
     * and 2131361797, in a scrambled order. For example, abc_alert_dialog_button_bar_height at
     * 2131361792 comes third and com_facebook_picker_divider_width at 2131361793 comes twelfth. It
     * also holds abc_switch_padding at 2131361813 and four notification_ icon sizes from
     * 2131361921 to 2131361925.
     */
    public static final int abc_action_bar_default_height_material = 2131361794;
    public static final int abc_action_bar_progress_bar_size = 2131361795;
    public static final int abc_alert_dialog_button_bar_height = 2131361792;
    public static final int abc_config_prefDialogWidth = 2131361798;
    public static final int abc_dialog_fixed_height_major = 2131361799;
    public static final int abc_dialog_fixed_height_minor = 2131361800;
    public static final int abc_dialog_fixed_width_major = 2131361801;
    public static final int abc_dialog_fixed_width_minor = 2131361802;
    public static final int abc_dialog_min_width_major = 2131361803;
    public static final int abc_dialog_min_width_minor = 2131361804;
    public static final int abc_switch_padding = 2131361813;
    public static final int com_facebook_picker_divider_width = 2131361793;
    /**
     * The large icon pair is 2131361921 and 2131361922. The next id, 2131361923, is
     * notification_right_icon_size in the second block, and the small icon pair resumes at
     * 2131361924.
     */
    public static final int notification_large_icon_height = 2131361921;
    public static final int notification_large_icon_width = 2131361922;
    public static final int notification_small_icon_background_padding = 2131361924;
    public static final int notification_small_icon_size_as_large = 2131361925;

    /**
     * The second block mostly ascends in value from 2131361805, alongside alphabetical order.
     * Entries out of that order fill gaps in the low range: the two toolbar text sizes,
     * notification_right_side_padding_top at 2131361812, three notification_ margins at 2131361814
     * to 2131361816, and the ua_iam_banner_ sizes at 2131361809 to 2131361811 placed at the end.
     */
    public static final int abc_action_bar_content_inset_material = 2131361805;
    public static final int abc_action_bar_content_inset_with_nav = 2131361806;
    public static final int abc_action_bar_default_padding_end_material = 2131361807;
    public static final int abc_action_bar_default_padding_start_material = 2131361808;
    /**
     * The value jumps here from 2131361808 to 2131361817. The eight ids in between are the three
     * ua_iam_banner_ sizes, notification_right_side_padding_top, abc_switch_padding and the three
     * notification_ margins declared elsewhere.
     */
    public static final int abc_action_bar_elevation_material = 2131361817;
    public static final int abc_action_bar_icon_vertical_padding_material = 2131361818;
    public static final int abc_action_bar_overflow_padding_end_material = 2131361819;
    public static final int abc_action_bar_overflow_padding_start_material = 2131361820;
    public static final int abc_action_bar_stacked_max_height = 2131361821;
    public static final int abc_action_bar_stacked_tab_max_width = 2131361822;
    public static final int abc_action_bar_subtitle_bottom_margin_material = 2131361823;
    public static final int abc_action_bar_subtitle_top_margin_material = 2131361824;
    public static final int abc_action_button_min_height_material = 2131361825;
    public static final int abc_action_button_min_width_material = 2131361826;
    public static final int abc_action_button_min_width_overflow_material = 2131361827;
    public static final int abc_button_inset_horizontal_material = 2131361828;
    public static final int abc_button_inset_vertical_material = 2131361829;
    public static final int abc_button_padding_horizontal_material = 2131361830;
    public static final int abc_button_padding_vertical_material = 2131361831;
    public static final int abc_cascading_menus_min_smallest_width = 2131361832;
    public static final int abc_control_corner_material = 2131361833;
    public static final int abc_control_inset_material = 2131361834;
    public static final int abc_control_padding_material = 2131361835;
    public static final int abc_dialog_list_padding_vertical_material = 2131361836;
    public static final int abc_dialog_padding_material = 2131361837;
    public static final int abc_dialog_padding_top_material = 2131361838;
    /**
     * abc_disabled_alpha_material_dark (2131361839) and disabled_alpha_material_dark further down
     * (2131361896) are distinct ids despite the shared suffix. The same holds for
     * abc_button_inset_horizontal_material (2131361828) and
     * compat_button_inset_horizontal_material (2131361891), so one can't stand in for the other.
     */
    public static final int abc_disabled_alpha_material_dark = 2131361839;
    public static final int abc_disabled_alpha_material_light = 2131361840;
    public static final int abc_dropdownitem_icon_width = 2131361841;
    public static final int abc_dropdownitem_text_padding_left = 2131361842;
    public static final int abc_dropdownitem_text_padding_right = 2131361843;
    public static final int abc_edit_text_inset_bottom_material = 2131361844;
    public static final int abc_edit_text_inset_horizontal_material = 2131361845;
    public static final int abc_edit_text_inset_top_material = 2131361846;
    public static final int abc_floating_window_z = 2131361847;
    public static final int abc_list_item_padding_horizontal_material = 2131361848;
    public static final int abc_panel_menu_list_width = 2131361849;
    public static final int abc_progress_bar_height_material = 2131361850;
    public static final int abc_search_view_preferred_height = 2131361851;
    public static final int abc_search_view_preferred_width = 2131361852;
    public static final int abc_seekbar_track_background_height_material = 2131361853;
    public static final int abc_seekbar_track_progress_height_material = 2131361854;
    public static final int abc_select_dialog_padding_start_material = 2131361855;
    /**
     * The text sizes from body_1 through title run from 2131361856 to 2131361871. The two
     * exceptions are subtitle_material_toolbar and title_material_toolbar, whose ids 2131361796
     * and 2131361797 lie in the low range right after abc_action_bar_progress_bar_size
     * (2131361795).
     */
    public static final int abc_text_size_body_1_material = 2131361856;
    public static final int abc_text_size_body_2_material = 2131361857;
    public static final int abc_text_size_button_material = 2131361858;
    public static final int abc_text_size_caption_material = 2131361859;
    public static final int abc_text_size_display_1_material = 2131361860;
    public static final int abc_text_size_display_2_material = 2131361861;
    public static final int abc_text_size_display_3_material = 2131361862;
    public static final int abc_text_size_display_4_material = 2131361863;
    public static final int abc_text_size_headline_material = 2131361864;
    public static final int abc_text_size_large_material = 2131361865;
    public static final int abc_text_size_medium_material = 2131361866;
    public static final int abc_text_size_menu_header_material = 2131361867;
    public static final int abc_text_size_menu_material = 2131361868;
    public static final int abc_text_size_small_material = 2131361869;
    public static final int abc_text_size_subhead_material = 2131361870;
    public static final int abc_text_size_subtitle_material_toolbar = 2131361796;
    public static final int abc_text_size_title_material = 2131361871;
    public static final int abc_text_size_title_material_toolbar = 2131361797;
    /**
     * From here the badge_, cardview_ and com_facebook_ sizes take consecutive ids, 2131361872
     * through 2131361890, in declaration order.
     */
    public static final int badge_icon_height = 2131361872;
    public static final int badge_icon_margin = 2131361873;
    public static final int badge_icon_width = 2131361874;
    public static final int cardview_compat_inset_shadow = 2131361875;
    public static final int cardview_default_elevation = 2131361876;
    public static final int cardview_default_radius = 2131361877;
    public static final int com_facebook_loginview_compound_drawable_padding = 2131361878;
    public static final int com_facebook_loginview_padding_bottom = 2131361879;
    public static final int com_facebook_loginview_padding_left = 2131361880;
    public static final int com_facebook_loginview_padding_right = 2131361881;
    public static final int com_facebook_loginview_padding_top = 2131361882;
    public static final int com_facebook_loginview_text_size = 2131361883;
    public static final int com_facebook_picker_place_image_size = 2131361884;
    public static final int com_facebook_profilepictureview_preset_size_large = 2131361885;
    public static final int com_facebook_profilepictureview_preset_size_normal = 2131361886;
    public static final int com_facebook_profilepictureview_preset_size_small = 2131361887;
    public static final int com_facebook_tooltip_horizontal_padding = 2131361888;
    public static final int com_facebook_usersettingsfragment_profile_picture_height = 2131361889;
    public static final int com_facebook_usersettingsfragment_profile_picture_width = 2131361890;
    /**
     * The compat_ entries run 2131361891 to 2131361895 and continue the ascending sequence
     * unbroken up to notification_big_circle_margin at 2131361920.
     */
    public static final int compat_button_inset_horizontal_material = 2131361891;
    public static final int compat_button_inset_vertical_material = 2131361892;
    public static final int compat_button_padding_horizontal_material = 2131361893;
    public static final int compat_button_padding_vertical_material = 2131361894;
    public static final int compat_control_corner_material = 2131361895;
    public static final int disabled_alpha_material_dark = 2131361896;
    public static final int disabled_alpha_material_light = 2131361897;
    public static final int flow_gallery_height = 2131361898;
    public static final int flow_gallery_left_right_btn_width = 2131361899;
    public static final int flow_gallery_visual_edge_indicator = 2131361900;
    public static final int full_text_right_btn_width = 2131361901;
    public static final int half_image_btn_icon_width = 2131361902;
    public static final int half_padding = 2131361903;
    public static final int highlight_alpha_material_colored = 2131361904;
    public static final int highlight_alpha_material_dark = 2131361905;
    public static final int highlight_alpha_material_light = 2131361906;
    public static final int hint_alpha_material_dark = 2131361907;
    public static final int hint_alpha_material_light = 2131361908;
    public static final int hint_pressed_alpha_material_dark = 2131361909;
    public static final int hint_pressed_alpha_material_light = 2131361910;
    public static final int icon_height = 2131361911;
    public static final int icon_width = 2131361912;
    public static final int image_btn_icon_height = 2131361913;
    public static final int image_btn_icon_height_small = 2131361914;
    public static final int image_btn_icon_width = 2131361915;
    public static final int info_screen_padding = 2131361916;
    public static final int info_view_list_image_bot_padding = 2131361917;
    public static final int notification_action_icon_size = 2131361918;
    public static final int notification_action_text_size = 2131361919;
    public static final int notification_big_circle_margin = 2131361920;
    /**
     * These three notification_ values, 2131361814 to 2131361816, together with
     * notification_right_side_padding_top at 2131361812 two lines down, break the ascending run.
     * It resumes with notification_right_icon_size at 2131361923.
     */
    public static final int notification_content_margin_start = 2131361814;
    public static final int notification_main_column_padding_top = 2131361815;
    public static final int notification_media_narrow_margin = 2131361816;
    public static final int notification_right_icon_size = 2131361923;
    public static final int notification_right_side_padding_top = 2131361812;
    public static final int notification_subtext_size = 2131361926;
    public static final int notification_top_pad = 2131361927;
    public static final int notification_top_pad_large_text = 2131361928;
    /**
     * The place_autocomplete_ sizes take 2131361929 to 2131361938.
     * place_autocomplete_prediction_primary_text here is 2131361934, while the color with the same
     * name in ColorRes is 2131558504, so same-named fields in the two classes are different ids.
     */
    public static final int place_autocomplete_button_padding = 2131361929;
    public static final int place_autocomplete_powered_by_google_height = 2131361930;
    public static final int place_autocomplete_powered_by_google_start = 2131361931;
    public static final int place_autocomplete_prediction_height = 2131361932;
    public static final int place_autocomplete_prediction_horizontal_margin = 2131361933;
    public static final int place_autocomplete_prediction_primary_text = 2131361934;
    public static final int place_autocomplete_prediction_secondary_text = 2131361935;
    public static final int place_autocomplete_progress_horizontal_margin = 2131361936;
    public static final int place_autocomplete_progress_size = 2131361937;
    public static final int place_autocomplete_separator_start = 2131361938;
    public static final int poi_action_bar_icon_margin = 2131361939;
    public static final int poi_detail_corner_radius = 2131361940;
    public static final int poi_detail_height_to_be_adjusted_manually = 2131361941;
    public static final int poi_detail_padding = 2131361942;
    public static final int poi_detail_product_icon_margin = 2131361943;
    public static final int poi_thumbnail_background_corner_radius = 2131361944;
    public static final int product_icon_height = 2131361945;
    public static final int product_icon_width = 2131361946;
    public static final int small_icon_height = 2131361947;
    public static final int small_icon_width = 2131361948;
    public static final int splash_screen_logo_width = 2131361949;
    public static final int standard_padding = 2131361950;
    public static final int table_outer_padding = 2131361951;
    public static final int table_vertical_section_divider = 2131361952;
    /**
     * top_bar_icon_padding, at 2131361953, is the highest id in the class.
     */
    public static final int top_bar_icon_padding = 2131361953;
    /**
     * The three ua_iam_banner_ sizes hold 2131361809 to 2131361811, far below the entries just
     * above them, filling part of the low gap skipped by the second block's first entries.
     */
    public static final int ua_iam_banner_corner_radius = 2131361809;
    public static final int ua_iam_banner_elevation = 2131361810;
    public static final int ua_iam_banner_width = 2131361811;
}
