/*
 * Named int constants in a final class, running from 2130968608 to 2130968772 with gaps. The
 * fields are listed in name order, and each value is larger than the one above it, so the two
 * orders match throughout. As static final fields set from literals, they are compile-time
 * constants that get copied into any class that reads them.
 */
package com.beltavio.android.resources;

public final class Layout {
	/**
	 * app_picker_list_item has the lowest value, 2130968608, and 2130968609 has no field before
	 * app_terms_of_use_screen_layout at 2130968610.
	 */
	public static final int app_picker_list_item = 2130968608;
	public static final int app_terms_of_use_screen_layout = 2130968610;
	public static final int bookmark_picker_list_item = 2130968611;
	public static final int capture = 2130968613;
	public static final int encode = 2130968635;
	public static final int expansion_file_downloader = 2130968636;
	public static final int floor_selection_buttons = 2130968640;
	public static final int google_map_view_layout = 2130968659;
	public static final int help = 2130968660;
	public static final int history_list_item = 2130968661;
	/**
	 * main_minimal_ui through map_popup_bar take the six consecutive values 2130968676 to
	 * 2130968681.
	 */
	public static final int main_minimal_ui = 2130968676;
	public static final int main_tracks = 2130968677;
	public static final int manage_data_context_button = 2130968678;
	public static final int manage_data_context_layout = 2130968679;
	public static final int map_buttons = 2130968680;
	public static final int map_popup_bar = 2130968681;
	/**
	 * notification_action through osm_map_view_layout form an unbroken run of seventeen values,
	 * 2130968688 to 2130968704, including open_list_row at 2130968703.
	 */
	public static final int notification_action = 2130968688;
	public static final int notification_action_tombstone = 2130968689;
	public static final int notification_media_action = 2130968690;
	public static final int notification_media_cancel_action = 2130968691;
	public static final int notification_template_big_media = 2130968692;
	public static final int notification_template_big_media_custom = 2130968693;
	public static final int notification_template_big_media_narrow = 2130968694;
	public static final int notification_template_big_media_narrow_custom = 2130968695;
	public static final int notification_template_custom_big = 2130968696;
	public static final int notification_template_icon_group = 2130968697;
	public static final int notification_template_lines_media = 2130968698;
	public static final int notification_template_media = 2130968699;
	public static final int notification_template_media_custom = 2130968700;
	public static final int notification_template_part_chronometer = 2130968701;
	public static final int notification_template_part_time = 2130968702;
	public static final int open_list_row = 2130968703;
	public static final int osm_map_view_layout = 2130968704;
	public static final int quit_app_button = 2130968726;
	public static final int route_description_bar = 2130968727;
	public static final int route_description_button = 2130968728;
	/**
	 * The three search_book_contents fields take consecutive values, 2130968731 to 2130968733.
	 */
	public static final int search_book_contents = 2130968731;
	public static final int search_book_contents_header = 2130968732;
	public static final int search_book_contents_list_item = 2130968733;
	public static final int set_rotation_buttons = 2130968744;
	public static final int set_sensor_conditions_buttons = 2130968745;
	public static final int share = 2130968746;
	/**
	 * splash_screen_layout (2130968750) and splash_screen_layout_simple (2130968753) are not
	 * adjacent; 2130968751 and 2130968752 have no field here.
	 */
	public static final int splash_screen_layout = 2130968750;
	public static final int splash_screen_layout_simple = 2130968753;
	public static final int status_bar = 2130968755;
	public static final int status_bar_ongoing_event_progress_bar = 2130968756;
	/**
	 * text_icon_menu_row (2130968760) starts the run up to 2130968772 that covers every ua_ field,
	 * ending at ua_item_mc_icon_content, the highest value.
	 */
	public static final int text_icon_menu_row = 2130968760;
	public static final int ua_activity_landing_page = 2130968761;
	public static final int ua_fragment_iam = 2130968762;
	public static final int ua_fragment_iam_card = 2130968763;
	public static final int ua_fragment_mc = 2130968764;
	public static final int ua_fragment_message = 2130968765;
	public static final int ua_fragment_message_list = 2130968766;
	public static final int ua_fragment_no_message_selected = 2130968767;
	public static final int ua_iam_button = 2130968768;
	public static final int ua_iam_content = 2130968769;
	public static final int ua_item_mc = 2130968770;
	public static final int ua_item_mc_content = 2130968771;
	public static final int ua_item_mc_icon_content = 2130968772;

}
