/*
 * Gives a fixed int constant to each of several hundred names, so other code can refer to an entry
 * by a readable identifier instead of a bare number. The class holds only public static final int
 * fields with literal initializers. It has no methods, no mutable state and no order of calls to
 * respect. Callers read a field such as StringResources.ok and pass the int along; nothing in this
 * class turns the number back into anything else. Each initializer is a compile-time constant, so
 * its value is copied into every class that reads it when that class is compiled.
 */
package com.beltavio.resources;

/**
 * Being final, the class cannot be extended, and because every member is static an instance would
 * carry no data. With no declared constructor, Java supplies a default one, but callers only ever
 * need the class name to reach a field. New entries should follow the same pattern, public static
 * final int with a literal. That keeps them compile-time constants, which switch case labels
 * require; a field set from a method call would no longer compile as a case label.
 */
public final class StringResources {
	/**
	 * Values here are not derived from the field's position or name. They are written out
	 * literally, so moving a line changes nothing, while renaming a field breaks every reference
	 * to the old name at compile time. The first ten fields form a run that rises by one per line,
	 * from 2131296256 on this line to 2131296265 for abc_capital_on. 2131296256 is also the lowest
	 * value anywhere in the class.
	 */
	public static final int abc_action_bar_home_description = 2131296256;
	public static final int abc_action_bar_home_description_format = 2131296257;
	public static final int abc_action_bar_home_subtitle_description_format = 2131296258;
	public static final int abc_action_bar_up_description = 2131296259;
	public static final int abc_action_menu_overflow_description = 2131296260;
	public static final int abc_action_mode_done = 2131296261;
	public static final int abc_activity_chooser_view_see_all = 2131296262;
	public static final int abc_activitychooserview_choose_application = 2131296263;
	public static final int abc_capital_off = 2131296264;
	public static final int abc_capital_on = 2131296265;
	/**
	 * The twelve abc_font_family fields hold 2131296894 through 2131296905, consecutive among
	 * themselves but far above their neighbours 2131296265 and 2131296266. This shows that
	 * alphabetical placement and numeric value are independent. Code must compare these fields by
	 * name, never by assuming the next line holds the previous value plus one.
	 */
	public static final int abc_font_family_body_1_material = 2131296894;
	public static final int abc_font_family_body_2_material = 2131296895;
	public static final int abc_font_family_button_material = 2131296896;
	public static final int abc_font_family_caption_material = 2131296897;
	public static final int abc_font_family_display_1_material = 2131296898;
	public static final int abc_font_family_display_2_material = 2131296899;
	public static final int abc_font_family_display_3_material = 2131296900;
	public static final int abc_font_family_display_4_material = 2131296901;
	public static final int abc_font_family_headline_material = 2131296902;
	public static final int abc_font_family_menu_material = 2131296903;
	public static final int abc_font_family_subhead_material = 2131296904;
	public static final int abc_font_family_title_material = 2131296905;
	/**
	 * abc_search_hint resumes the low run at 2131296266, directly after abc_capital_on's
	 * 2131296265. Reading the lines in order therefore interleaves two separate number series. The
	 * low run goes on through abc_toolbar_collapse_description at 2131296274 and picks up again at
	 * the common_ group with 2131296275.
	 */
	public static final int abc_search_hint = 2131296266;
	public static final int abc_searchview_description_clear = 2131296267;
	public static final int abc_searchview_description_query = 2131296268;
	public static final int abc_searchview_description_search = 2131296269;
	public static final int abc_searchview_description_submit = 2131296270;
	public static final int abc_searchview_description_voice = 2131296271;
	public static final int abc_shareactionprovider_share_with = 2131296272;
	public static final int abc_shareactionprovider_share_with_application = 2131296273;
	public static final int abc_toolbar_collapse_description = 2131296274;
	/**
	 * aborted starts a second, middle series at 2131296422, and about_ezm follows with 2131296423.
	 * The series is broken by fields from the upper range: the next line holds 2131296906 before
	 * about_lbs_generic continues with 2131296424.
	 */
	public static final int aborted = 2131296422;
	public static final int about_ezm = 2131296423;
	/**
	 * This field's value 2131296906 belongs to the upper series, which starts right after the
	 * abc_font_family run ends at 2131296905. Because callers receive it as a plain int, nothing
	 * distinguishes an upper-series value from a middle-series one at run time.
	 */
	public static final int about_facebook_url = 2131296906;
	public static final int about_lbs_generic = 2131296424;
	public static final int about_lbs_house = 2131296425;
	public static final int accuracy = 2131296426;
	public static final int active = 2131296427;
	public static final int active_route_details = 2131296428;
	/**
	 * ad_unit_id holds 2131296907, the next upper-series value after 2131296906 two lines above.
	 * add_beltavio_app then returns to the middle series with 2131296429, one past the 2131296428
	 * of active_route_details.
	 */
	public static final int ad_unit_id = 2131296907;
	public static final int add_beltavio_app = 2131296429;
	public static final int add_new_entry = 2131296430;
	public static final int added = 2131296431;
	public static final int additional_emergency_data_will_be_send_by_sms = 2131296432;
	public static final int address = 2131296433;
	/**
	 * The two fields here hold 2131296908 and 2131296909. Their names do not sort between address
	 * and airplane_mode_is_on, which confirms that line order has no meaning to the compiler. A
	 * reader looking up a field should search by name rather than rely on alphabetical position.
	 */
	public static final int beltavio_app = 2131296908;
	public static final int beltavio_ble_isu = 2131296909;
	public static final int airplane_mode_is_on = 2131296434;
	public static final int android_internal_sensors = 2131296435;
	public static final int another_beltavio_running = 2131296436;
	/**
	 * app_base64_key holds only the int 2131296910, not any key text. Code that needs a string
	 * must pass this number to whatever maps identifiers to content; printing or comparing the
	 * field itself yields only the digits 2131296910.
	 */
	public static final int app_base64_key = 2131296910;
	public static final int app_data_folder_name = 2131296437;
	public static final int app_description = 2131296438;
	public static final int app_expansion = 2131296439;
	/**
	 * Despite names mentioning a version and a size in bytes, these four fields hold constants
	 * from the same upper series as their neighbours, 2131296911 through 2131296914. The numbers
	 * must not be used directly as a version or a byte count; the file size field, for example,
	 * would read as 2131296912 bytes.
	 */
	public static final int app_expansion_file_1_app_version = 2131296911;
	public static final int app_expansion_file_1_size_bytes = 2131296912;
	public static final int app_expansion_file_2_app_version = 2131296913;
	public static final int app_expansion_file_2_size_bytes = 2131296914;
	/**
	 * app_name holds 2131296297 and app_picker_name, two lines down, holds 2131296298. Both belong
	 * to the low series, while app_name_downloader between them holds the middle-series
	 * 2131296440. Three adjacent lines thus come from two series.
	 */
	public static final int app_name = 2131296297;
	public static final int app_name_downloader = 2131296440;
	public static final int app_picker_name = 2131296298;
	public static final int app_startup_aborted = 2131296441;
	/**
	 * app_terms_of_use_asset_filename is an int, 2131296915, not a file name. Any code opening an
	 * asset must first resolve this identifier to its text.
	 */
	public static final int app_terms_of_use_asset_filename = 2131296915;
	/**
	 * The username and password fields hold only the ints 2131296442 and 2131296443. No credential
	 * text appears in this class.
	 */
	public static final int appyourpassion_password = 2131296442;
	public static final int appyourpassion_username = 2131296443;
	public static final int ask_do_high_res_image_download = 2131296444;
	public static final int ask_for_delete = 2131296445;
	public static final int ask_override_existing_database = 2131296446;
	public static final int automatic_floorplan_switch = 2131296447;
	public static final int autonomous_indoor_outdoor_navigation = 2131296448;
	public static final int available_tours = 2131296449;
	public static final int back = 2131296450;
	public static final int barcode_removed_from = 2131296451;
	public static final int birthday = 2131296452;
	/**
	 * bookmark_picker_name at 2131296299 starts a run of twenty-four low-series fields that ends
	 * at button_wifi. That is 2131296299 plus 23, or 2131296322, and the run continues from
	 * app_picker_name's 2131296298.
	 */
	public static final int bookmark_picker_name = 2131296299;
	public static final int button_add_calendar = 2131296300;
	public static final int button_add_contact = 2131296301;
	public static final int button_book_search = 2131296302;
	public static final int button_cancel = 2131296303;
	public static final int button_custom_product_search = 2131296304;
	public static final int button_dial = 2131296305;
	public static final int button_email = 2131296306;
	public static final int button_get_directions = 2131296307;
	public static final int button_mms = 2131296308;
	public static final int button_ok = 2131296309;
	public static final int button_open_browser = 2131296310;
	public static final int button_product_search = 2131296311;
	public static final int button_search_book_contents = 2131296312;
	public static final int button_share_app = 2131296313;
	public static final int button_share_bookmark = 2131296314;
	public static final int button_share_by_email = 2131296315;
	public static final int button_share_by_sms = 2131296316;
	public static final int button_share_clipboard = 2131296317;
	public static final int button_share_contact = 2131296318;
	public static final int button_show_map = 2131296319;
	public static final int button_sms = 2131296320;
	public static final int button_web_search = 2131296321;
	public static final int button_wifi = 2131296322;
	/**
	 * buy_insurance_suggestion resumes the middle series at 2131296453, one past birthday's
	 * 2131296452. The run continues for twenty-five lines to close_button_string, which holds
	 * 2131296453 plus 24, or 2131296477.
	 */
	public static final int buy_insurance_suggestion = 2131296453;
	public static final int call = 2131296454;
	public static final int camera_not_available = 2131296455;
	public static final int cancel = 2131296456;
	public static final int cancel_download = 2131296457;
	public static final int category_all = 2131296458;
	public static final int category_continue = 2131296459;
	public static final int category_flyer = 2131296460;
	public static final int category_my_favorites = 2131296461;
	public static final int category_my_list = 2131296462;
	public static final int category_prompt = 2131296463;
	public static final int cellular_data = 2131296464;
	public static final int centering_error_message = 2131296465;
	public static final int characters = 2131296466;
	public static final int cheat = 2131296467;
	public static final int choose_db = 2131296468;
	public static final int choose_map_application = 2131296469;
	public static final int choose_tile_provider = 2131296470;
	public static final int clean_sensor_track = 2131296471;
	public static final int clear_active_route = 2131296472;
	public static final int clear_barcode = 2131296473;
	public static final int clear_checklist = 2131296474;
	public static final int click_link_to_view_in_browser = 2131296475;
	public static final int click_to_set_date = 2131296476;
	public static final int close_button_string = 2131296477;
	/**
	 * The com_ prefixed group holds twenty-two consecutive values, 2131296863 through 2131296884,
	 * then breaks for one field at 2131296916 before resuming with 2131296885 to 2131296887.
	 * 2131296863 is one above the 2131296862 of zoom_fit_content, the last field in the class.
	 */
	public static final int com_facebook_choose_friends = 2131296863;
	public static final int com_facebook_dialogloginactivity_ok_button = 2131296864;
	public static final int com_facebook_internet_permission_error_message = 2131296865;
	public static final int com_facebook_internet_permission_error_title = 2131296866;
	public static final int com_facebook_loading = 2131296867;
	public static final int com_facebook_loginview_cancel_action = 2131296868;
	public static final int com_facebook_loginview_log_in_button = 2131296869;
	public static final int com_facebook_loginview_log_out_action = 2131296870;
	public static final int com_facebook_loginview_log_out_button = 2131296871;
	public static final int com_facebook_loginview_logged_in_as = 2131296872;
	public static final int com_facebook_loginview_logged_in_using_facebook = 2131296873;
	public static final int com_facebook_logo_content_description = 2131296874;
	public static final int com_facebook_nearby = 2131296875;
	public static final int com_facebook_picker_done_button_text = 2131296876;
	public static final int com_facebook_placepicker_subtitle_catetory_only_format = 2131296877;
	public static final int com_facebook_placepicker_subtitle_format = 2131296878;
	public static final int com_facebook_placepicker_subtitle_were_here_only_format = 2131296879;
	public static final int com_facebook_requesterror_password_changed = 2131296880;
	public static final int com_facebook_requesterror_permissions = 2131296881;
	public static final int com_facebook_requesterror_reconnect = 2131296882;
	public static final int com_facebook_requesterror_relogin = 2131296883;
	public static final int com_facebook_requesterror_web_login = 2131296884;
	/**
	 * This field takes 2131296916 from the upper series, although every other field in its
	 * prefixed group sits in the 2131296863 to 2131296887 block. A check that a value falls inside
	 * a group's numeric range would wrongly reject this one.
	 */
	public static final int com_facebook_tooltip_default = 2131296916;
	public static final int com_facebook_usersettingsfragment_log_in_button = 2131296885;
	public static final int com_facebook_usersettingsfragment_logged_in = 2131296886;
	public static final int com_facebook_usersettingsfragment_not_logged_in = 2131296887;
	/**
	 * The seventeen common_ fields hold 2131296275 through 2131296291. This continues the low
	 * series directly after abc_toolbar_collapse_description's 2131296274.
	 */
	public static final int common_google_play_services_enable_button = 2131296275;
	public static final int common_google_play_services_enable_text = 2131296276;
	public static final int common_google_play_services_enable_title = 2131296277;
	public static final int common_google_play_services_install_button = 2131296278;
	public static final int common_google_play_services_install_text = 2131296279;
	public static final int common_google_play_services_install_title = 2131296280;
	public static final int common_google_play_services_notification_ticker = 2131296281;
	public static final int common_google_play_services_unknown_issue = 2131296282;
	public static final int common_google_play_services_unsupported_text = 2131296283;
	public static final int common_google_play_services_update_button = 2131296284;
	public static final int common_google_play_services_update_text = 2131296285;
	public static final int common_google_play_services_update_title = 2131296286;
	public static final int common_google_play_services_updating_text = 2131296287;
	public static final int common_google_play_services_wear_update_text = 2131296288;
	public static final int common_open_on_phone = 2131296289;
	public static final int common_signin_button_text = 2131296290;
	public static final int common_signin_button_text_long = 2131296291;
	/**
	 * company resumes the middle series at 2131296478, right after close_button_string's
	 * 2131296477. It runs for seven lines to connecting_to_server at 2131296484.
	 */
	public static final int company = 2131296478;
	public static final int configuring_sensor_for = 2131296479;
	public static final int connect_to_ip = 2131296480;
	public static final int connect_to_position_receiver = 2131296481;
	public static final int connected_to_position_receiver = 2131296482;
	public static final int connecting = 2131296483;
	public static final int connecting_to_server = 2131296484;
	/**
	 * The six contents_ fields return to the low series with 2131296323 through 2131296328,
	 * continuing from button_wifi's 2131296322. The history_ group later carries it on at
	 * 2131296329.
	 */
	public static final int contents_contact = 2131296323;
	public static final int contents_email = 2131296324;
	public static final int contents_location = 2131296325;
	public static final int contents_phone = 2131296326;
	public static final int contents_sms = 2131296327;
	public static final int contents_text = 2131296328;
	/**
	 * correct continues the middle series at 2131296485, one past connecting_to_server's
	 * 2131296484. The run lasts through db_terms_of_use_asset_filename_prefix at 2131296499.
	 */
	public static final int correct = 2131296485;
	public static final int could_not_connect_to_sensor = 2131296486;
	public static final int could_not_start_barometer = 2131296487;
	public static final int create_new_db = 2131296488;
	public static final int current_notices = 2131296489;
	public static final int currently_downloading = 2131296490;
	public static final int currently_not_downloading = 2131296491;
	public static final int currently_sending = 2131296492;
	public static final int currently_valid = 2131296493;
	public static final int database_already_exists = 2131296494;
	public static final int database_not_found = 2131296495;
	public static final int day = 2131296496;
	public static final int days = 2131296497;
	public static final int daysn = 2131296498;
	public static final int db_terms_of_use_asset_filename_prefix = 2131296499;
	/**
	 * default_emergency_sms_number and the next field hold 2131296917 and 2131296918 from the
	 * upper series. These are name-to-int constants like all the others, so their digits are not
	 * the numbers the names describe and must never be dialled or texted directly.
	 */
	public static final int default_emergency_sms_number = 2131296917;
	public static final int default_emergency_telephone_number = 2131296918;
	public static final int default_empty_user_db_name = 2131296500;
	/**
	 * default_list_description holds 2131296888, the first of six values from 2131296888 to
	 * 2131296893 that sit between the com_ block and the upper series. The others are
	 * favorite_list_description at 2131296889 and the four poi_detail_ defaults at 2131296890
	 * through 2131296893.
	 */
	public static final int default_list_description = 2131296888;
	public static final int default_list_name = 2131296501;
	public static final int default_web_client_id = 2131296919;
	/**
	 * delete starts a thirty-eight-line middle-series run at 2131296502. It ends at
	 * external_storage_not_available with 2131296502 plus 37, or 2131296539.
	 */
	public static final int delete = 2131296502;
	public static final int delete_beltavio_app = 2131296503;
	public static final int destination = 2131296504;
	public static final int details = 2131296505;
	public static final int do_bluetooth_discovery = 2131296506;
	public static final int do_not_use_a_sensor = 2131296507;
	public static final int do_you_really_want_to_delete_form = 2131296508;
	public static final int do_you_really_want_to_delete_your_beltavio_app = 2131296509;
	public static final int do_you_want_to_download_now = 2131296510;
	public static final int do_you_want_to_initiate_emergency_call = 2131296511;
	public static final int do_you_want_to_quit = 2131296512;
	public static final int do_you_want_to_restart_the_sensor = 2131296513;
	public static final int do_you_want_to_save_form = 2131296514;
	public static final int do_you_want_to_uncheck_all_items_on_list = 2131296515;
	public static final int download_manual = 2131296516;
	public static final int download_map_area = 2131296517;
	public static final int download_not_successful = 2131296518;
	public static final int download_of_external_resources_not_possible_network_unavailable = 2131296519;
	public static final int due_in = 2131296520;
	public static final int due_since = 2131296521;
	public static final int duration = 2131296522;
	public static final int edit = 2131296523;
	public static final int edit_form = 2131296524;
	public static final int elements = 2131296525;
	public static final int email_address = 2131296526;
	public static final int emergency_aid = 2131296527;
	public static final int emergency_call_not_possible = 2131296528;
	public static final int emergency_data_explanation = 2131296529;
	public static final int enter_a_name = 2131296530;
	public static final int enter_ip_address = 2131296531;
	public static final int enter_password_here = 2131296532;
	public static final int entered_form_data_has_errors = 2131296533;
	public static final int entry = 2131296534;
	public static final int error_downloading = 2131296535;
	public static final int error_on_save_of_list = 2131296536;
	public static final int error_sending = 2131296537;
	public static final int exit_app = 2131296538;
	public static final int external_storage_not_available = 2131296539;
	public static final int favorite_list_description = 2131296889;
	public static final int favorite_list_name = 2131296540;
	/**
	 * fb_app_id is an upper-series int, 2131296920. The fb_delete_message line after it returns to
	 * the middle series at 2131296541, one above favorite_list_name's 2131296540.
	 */
	public static final int fb_app_id = 2131296920;
	public static final int fb_delete_message = 2131296541;
	public static final int fb_delete_title = 2131296542;
	public static final int fb_edit_message = 2131296543;
	public static final int fb_edit_title = 2131296544;
	public static final int fb_error_message = 2131296545;
	public static final int fb_error_title = 2131296546;
	public static final int fb_logout = 2131296547;
	public static final int fb_no_sound_post = 2131296548;
	public static final int fb_not_logged_in = 2131296549;
	public static final int fb_photo_saved = 2131296550;
	public static final int fb_post_message = 2131296551;
	public static final int fb_post_positive_btn = 2131296552;
	public static final int fb_post_title = 2131296553;
	public static final int fb_sound_saved = 2131296554;
	public static final int fb_successfully_posted_message = 2131296555;
	public static final int fb_successfully_posted_title = 2131296556;
	public static final int fb_video_saved = 2131296557;
	public static final int fetching_data = 2131296558;
	public static final int file_not_found_on_server = 2131296559;
	public static final int filter_scope = 2131296560;
	public static final int filter_selection = 2131296561;
	public static final int finished_and_complete = 2131296562;
	public static final int finished_but_incomplete_retry = 2131296563;
	/**
	 * The field on this line holds 2131296921. Although its name mentions a URL, the value is an
	 * int constant, not an address.
	 */
	public static final int firebase_database_url = 2131296921;
	public static final int floor_chooser = 2131296564;
	/**
	 * These three fields hold the consecutive upper-series values 2131296922, 2131296923 and
	 * 2131296924. Having separate debug and release names does not make the values differ by
	 * build; both are fixed literals chosen at compile time.
	 */
	public static final int flurry_app_id_debug = 2131296922;
	public static final int flurry_app_id_release = 2131296923;
	public static final int flurry_app_space_name = 2131296924;
	public static final int flyer_list_description_ezm = 2131296565;
	public static final int flyer_list_description_lbs_generic = 2131296566;
	public static final int flyer_list_description_lbs_house = 2131296567;
	public static final int flyer_list_name_ezm = 2131296568;
	public static final int flyer_list_name_lbs_generic = 2131296569;
	public static final int flyer_list_name_lbs_house = 2131296570;
	public static final int follow_my_position = 2131296571;
	public static final int for_android = 2131296572;
	public static final int forerun = 2131296573;
	public static final int form = 2131296574;
	public static final int form_send_infos = 2131296575;
	public static final int form_sending = 2131296576;
	public static final int forms_tab_indicator = 2131296577;
	public static final int found_in = 2131296578;
	public static final int found_items = 2131296579;
	public static final int from = 2131296580;
	/**
	 * gcmSender and gcm_defaultSenderId hold 2131296925 and 2131296926. The next field holds the
	 * low-series value 2131296292.
	 */
	public static final int gcmSender = 2131296925;
	public static final int gcm_defaultSenderId = 2131296926;
	/**
	 * gcm_fallback_notification_channel_label, at 2131296292, is the first of five low-series
	 * values, 2131296292 to 2131296296, that are scattered through the file. The others are
	 * place_autocomplete_clear_button and place_autocomplete_search_hint at 2131296293 and
	 * 2131296294, search_menu_title at 2131296295, and status_bar_notification_info_overflow at
	 * 2131296296.
	 */
	public static final int gcm_fallback_notification_channel_label = 2131296292;
	public static final int generic_app_data_folder_name = 2131296581;
	public static final int generic_app_name = 2131296582;
	public static final int get_external_info = 2131296583;
	public static final int given_name = 2131296584;
	public static final int go_back_to = 2131296585;
	public static final int go_to_next_tile = 2131296586;
	public static final int go_up_to = 2131296587;
	/**
	 * These three fields hold 2131296927 through 2131296929, and google_storage_bucket below holds
	 * 2131296930. None of them contains key or identifier text itself.
	 */
	public static final int google_api_key = 2131296927;
	public static final int google_app_id = 2131296928;
	public static final int google_crash_reporting_api_key = 2131296929;
	public static final int google_file_prefix = 2131296588;
	public static final int google_network_positions = 2131296589;
	public static final int google_search_dialog_title = 2131296590;
	public static final int google_storage_bucket = 2131296930;
	public static final int gps_is_turned_off = 2131296591;
	public static final int heading_direction = 2131296592;
	public static final int hello = 2131296593;
	public static final int hide_geo_image = 2131296594;
	public static final int hide_sensor_track = 2131296595;
	public static final int hide_solution = 2131296596;
	public static final int high_res_image_sync_finished = 2131296597;
	public static final int high_res_image_sync_paused = 2131296598;
	/**
	 * The seven history_ fields continue the low series at 2131296329 through 2131296335. The
	 * menu_ group later resumes it at 2131296336.
	 */
	public static final int history_clear_one_history_text = 2131296329;
	public static final int history_clear_text = 2131296330;
	public static final int history_email_title = 2131296331;
	public static final int history_empty = 2131296332;
	public static final int history_empty_detail = 2131296333;
	public static final int history_send = 2131296334;
	public static final int history_title = 2131296335;
	public static final int html_tab_indicator = 2131296599;
	public static final int i_want_to_share_my_form_entries_with_you = 2131296600;
	public static final int icon = 2131296601;
	public static final int images = 2131296602;
	public static final int in_list = 2131296603;
	public static final int in_location_ezm = 2131296604;
	public static final int in_location_lbs_house = 2131296605;
	public static final int in_your_location = 2131296606;
	public static final int incomplete_download_settings = 2131296607;
	public static final int initializing_data = 2131296608;
	public static final int insert_additional_emergency_notes_here = 2131296609;
	/**
	 * insurance_buy_weblink holds 2131296931. The next six insurance_ and kilobytes_per_second
	 * fields hold 2131296932 through 2131296937, except insurance_currently_not_valid, which holds
	 * the middle-series value 2131296610.
	 */
	public static final int insurance_buy_weblink = 2131296931;
	public static final int insurance_currently_not_valid = 2131296610;
	public static final int insurance_emergency_sms_data_separator = 2131296932;
	public static final int insurance_emergency_sms_number = 2131296933;
	public static final int insurance_emergency_sms_prefix_id = 2131296934;
	public static final int insurance_emergency_telephone_number = 2131296935;
	public static final int insurance_weblink = 2131296936;
	public static final int kilobytes_per_second = 2131296937;
	public static final int label = 2131296611;
	public static final int last_time_sent = 2131296612;
	public static final int launcher_header_app_weblink = 2131296938;
	public static final int launcher_header_company_weblink = 2131296939;
	public static final int length = 2131296613;
	public static final int link_to_manual = 2131296614;
	public static final int link_to_privacy_policy = 2131296615;
	public static final int load_from_maps = 2131296616;
	public static final int loading_database = 2131296617;
	public static final int location_not_available = 2131296618;
	public static final int location_not_found = 2131296619;
	public static final int location_services_for_android = 2131296620;
	/**
	 * lpms_bt_imu holds 2131296940, and the upper series later continues with
	 * manual_http_download_link at 2131296941 and the two imu fields at 2131296942 and 2131296943.
	 */
	public static final int lpms_bt_imu = 2131296940;
	public static final int main_menu_about_ezm = 2131296621;
	public static final int main_menu_about_lbs_generic = 2131296622;
	public static final int main_menu_about_lbs_house = 2131296623;
	public static final int main_menu_continue = 2131296624;
	public static final int main_menu_find_lbs_generic = 2131296625;
	public static final int main_menu_find_lbs_house = 2131296626;
	public static final int main_menu_find_shop = 2131296627;
	public static final int main_menu_my_tours = 2131296628;
	public static final int main_menu_prompt_ezm = 2131296629;
	public static final int main_menu_prompt_lbs_generic = 2131296630;
	public static final int main_menu_prompt_lbs_house = 2131296631;
	public static final int main_menu_quit = 2131296632;
	public static final int main_menu_search_where_is = 2131296633;
	public static final int main_menu_show_my_position = 2131296634;
	public static final int mandatory = 2131296635;
	public static final int manual_http_download_link = 2131296941;
	public static final int map_not_found = 2131296636;
	public static final int match_all_terms = 2131296637;
	public static final int match_at_least_one = 2131296638;
	public static final int mb_more_needed_to_start = 2131296639;
	public static final int memsense_bt_imu = 2131296942;
	public static final int memsense_w2_bt_imu = 2131296943;
	/**
	 * The six menu_ fields hold 2131296336 through 2131296341, continuing the low series from
	 * history_title's 2131296335.
	 */
	public static final int menu_encode_mecard = 2131296336;
	public static final int menu_encode_vcard = 2131296337;
	public static final int menu_help = 2131296338;
	public static final int menu_history = 2131296339;
	public static final int menu_settings = 2131296340;
	public static final int menu_share = 2131296341;
	public static final int migros_app_data_folder_name = 2131296640;
	public static final int migros_app_name = 2131296641;
	/**
	 * The twenty-six msg_ fields run from 2131296342 to 2131296367 without a gap, which is
	 * 2131296342 plus 25. The preferences_ block below starts at 2131296368.
	 */
	public static final int msg_bulk_mode_scanned = 2131296342;
	public static final int msg_camera_framework_bug = 2131296343;
	public static final int msg_default_format = 2131296344;
	public static final int msg_default_meta = 2131296345;
	public static final int msg_default_mms_subject = 2131296346;
	public static final int msg_default_status = 2131296347;
	public static final int msg_default_time = 2131296348;
	public static final int msg_default_type = 2131296349;
	public static final int msg_encode_contents_failed = 2131296350;
	public static final int msg_error = 2131296351;
	public static final int msg_google_books = 2131296352;
	public static final int msg_google_product = 2131296353;
	public static final int msg_intent_failed = 2131296354;
	public static final int msg_invalid_value = 2131296355;
	public static final int msg_redirect = 2131296356;
	public static final int msg_sbc_book_not_searchable = 2131296357;
	public static final int msg_sbc_failed = 2131296358;
	public static final int msg_sbc_no_page_returned = 2131296359;
	public static final int msg_sbc_page = 2131296360;
	public static final int msg_sbc_results = 2131296361;
	public static final int msg_sbc_searching_book = 2131296362;
	public static final int msg_sbc_snippet_unavailable = 2131296363;
	public static final int msg_share_explanation = 2131296364;
	public static final int msg_share_text = 2131296365;
	public static final int msg_sure = 2131296366;
	public static final int msg_unmount_usb = 2131296367;
	/**
	 * my_emergency_data resumes the middle series at 2131296642, one past migros_app_name's
	 * 2131296641. It runs for twenty-four lines to notes_tab_indicator at 2131296665.
	 */
	public static final int my_emergency_data = 2131296642;
	public static final int my_form_entries_for_you = 2131296643;
	public static final int my_insurance = 2131296644;
	public static final int my_position = 2131296645;
	public static final int network_not_started = 2131296646;
	public static final int network_started_successfully = 2131296647;
	public static final int new_data_connection = 2131296648;
	public static final int next = 2131296649;
	public static final int no = 2131296650;
	public static final int no_application_for_viewing_found = 2131296651;
	public static final int no_bt_devices_found = 2131296652;
	public static final int no_category = 2131296653;
	public static final int no_connection = 2131296654;
	public static final int no_description_available = 2131296655;
	public static final int no_further_data_in_category = 2131296656;
	public static final int no_insurance_yet = 2131296657;
	public static final int no_mediarecorder_found = 2131296658;
	public static final int no_pois = 2131296659;
	public static final int no_route_found = 2131296660;
	public static final int no_super_category = 2131296661;
	public static final int not_enough_internal_disk_space = 2131296662;
	public static final int not_implemented_yet = 2131296663;
	public static final int not_sent = 2131296664;
	public static final int notes_tab_indicator = 2131296665;
	/**
	 * The two notification_download_ fields hold the upper-series values 2131296944 and
	 * 2131296945. off, on the next line, returns to the middle series at 2131296666.
	 */
	public static final int notification_download_complete = 2131296944;
	public static final int notification_download_failed = 2131296945;
	public static final int off = 2131296666;
	public static final int ok = 2131296667;
	public static final int ok_continue = 2131296668;
	public static final int on = 2131296669;
	public static final int on_floor = 2131296670;
	public static final int only_show_on_startup = 2131296671;
	public static final int open = 2131296672;
	public static final int options = 2131296673;
	public static final int osm_search_dialog_title = 2131296674;
	public static final int pick_a_map = 2131296675;
	public static final int pick_an_image = 2131296676;
	public static final int pics_left_to_save = 2131296677;
	/**
	 * The two place_autocomplete_ fields hold 2131296293 and 2131296294, taken from the scattered
	 * low block of 2131296292 to 2131296296 rather than from the middle series around them.
	 */
	public static final int place_autocomplete_clear_button = 2131296293;
	public static final int place_autocomplete_search_hint = 2131296294;
	public static final int plan_not_found = 2131296678;
	public static final int please_check_telephone_functionality_of_device = 2131296679;
	public static final int please_correct_input = 2131296680;
	public static final int please_wait_loading_content = 2131296681;
	public static final int plural_pic_affix = 2131296682;
	/**
	 * The four poi_detail_ default fields hold 2131296890 through 2131296893, completing the
	 * six-value block that begins with default_list_description.
	 */
	public static final int poi_detail_new_price_default = 2131296890;
	public static final int poi_detail_old_price_default = 2131296891;
	public static final int poi_detail_price_per_quantity_default = 2131296892;
	public static final int poi_detail_quantity_default = 2131296893;
	public static final int policy_number = 2131296683;
	public static final int position_receiver_ip = 2131296684;
	public static final int positioning = 2131296685;
	public static final int positioning_options = 2131296686;
	public static final int positioning_reset = 2131296687;
	public static final int positioning_set = 2131296688;
	public static final int positioning_start = 2131296689;
	public static final int positioning_stop = 2131296690;
	/**
	 * The forty-one preferences_ fields hold 2131296368 through 2131296408, which is 2131296368
	 * plus 40. Two names differ only in case, preferences_decode_1D_industrial_title and
	 * preferences_decode_Aztec_title; Java names are case-sensitive, so they must be written
	 * exactly as declared.
	 */
	public static final int preferences_actions_title = 2131296368;
	public static final int preferences_auto_focus_title = 2131296369;
	public static final int preferences_auto_open_web_title = 2131296370;
	public static final int preferences_bulk_mode_summary = 2131296371;
	public static final int preferences_bulk_mode_title = 2131296372;
	public static final int preferences_copy_to_clipboard_title = 2131296373;
	public static final int preferences_custom_product_search_summary = 2131296374;
	public static final int preferences_custom_product_search_title = 2131296375;
	public static final int preferences_decode_1D_industrial_title = 2131296376;
	public static final int preferences_decode_1D_product_title = 2131296377;
	public static final int preferences_decode_Aztec_title = 2131296378;
	public static final int preferences_decode_Data_Matrix_title = 2131296379;
	public static final int preferences_decode_PDF417_title = 2131296380;
	public static final int preferences_decode_QR_title = 2131296381;
	public static final int preferences_device_bug_workarounds_title = 2131296382;
	public static final int preferences_disable_barcode_scene_mode_title = 2131296383;
	public static final int preferences_disable_continuous_focus_summary = 2131296384;
	public static final int preferences_disable_continuous_focus_title = 2131296385;
	public static final int preferences_disable_exposure_title = 2131296386;
	public static final int preferences_disable_metering_title = 2131296387;
	public static final int preferences_front_light_auto = 2131296388;
	public static final int preferences_front_light_off = 2131296389;
	public static final int preferences_front_light_on = 2131296390;
	public static final int preferences_front_light_summary = 2131296391;
	public static final int preferences_front_light_title = 2131296392;
	public static final int preferences_general_title = 2131296393;
	public static final int preferences_history_summary = 2131296394;
	public static final int preferences_history_title = 2131296395;
	public static final int preferences_invert_scan_summary = 2131296396;
	public static final int preferences_invert_scan_title = 2131296397;
	public static final int preferences_name = 2131296398;
	public static final int preferences_orientation_title = 2131296399;
	public static final int preferences_play_beep_title = 2131296400;
	public static final int preferences_remember_duplicates_summary = 2131296401;
	public static final int preferences_remember_duplicates_title = 2131296402;
	public static final int preferences_result_title = 2131296403;
	public static final int preferences_scanning_title = 2131296404;
	public static final int preferences_search_country = 2131296405;
	public static final int preferences_supplemental_summary = 2131296406;
	public static final int preferences_supplemental_title = 2131296407;
	public static final int preferences_vibrate_title = 2131296408;
	public static final int previous = 2131296691;
	/**
	 * project_id holds 2131296946, between the 2131296945 of notification_download_failed and the
	 * 2131296947 of state_completed. It is an int constant, not the identifier its name suggests.
	 */
	public static final int project_id = 2131296946;
	public static final int project_initiator_ezm = 2131296692;
	public static final int project_initiator_lbs_generic = 2131296693;
	public static final int project_initiator_lbs_house = 2131296694;
	public static final int project_name_ezm = 2131296695;
	public static final int project_name_lbs_generic = 2131296696;
	public static final int project_name_lbs_house = 2131296697;
	public static final int project_type = 2131296698;
	public static final int provider_not_found = 2131296699;
	public static final int question = 2131296700;
	public static final int questions_tab_indicator = 2131296701;
	public static final int quick_access = 2131296702;
	public static final int quiz = 2131296703;
	public static final int receiver = 2131296704;
	public static final int record_voice = 2131296705;
	public static final int register_barcode = 2131296706;
	public static final int removed = 2131296707;
	/**
	 * The eleven result_ fields hold 2131296409 through 2131296419, continuing from
	 * preferences_vibrate_title's 2131296408.
	 */
	public static final int result_address_book = 2131296409;
	public static final int result_calendar = 2131296410;
	public static final int result_email_address = 2131296411;
	public static final int result_geo = 2131296412;
	public static final int result_isbn = 2131296413;
	public static final int result_product = 2131296414;
	public static final int result_sms = 2131296415;
	public static final int result_tel = 2131296416;
	public static final int result_text = 2131296417;
	public static final int result_uri = 2131296418;
	public static final int result_wifi = 2131296419;
	public static final int retrying = 2131296708;
	public static final int rotateContent = 2131296709;
	public static final int rotationSliderText = 2131296710;
	public static final int route_cleared = 2131296711;
	public static final int route_destination = 2131296712;
	public static final int route_start = 2131296713;
	public static final int route_to = 2131296714;
	public static final int save = 2131296715;
	public static final int save_dialog_promt = 2131296716;
	public static final int save_dialog_title = 2131296717;
	public static final int save_failed = 2131296718;
	public static final int save_map_to_db = 2131296719;
	public static final int save_pic_to_db = 2131296720;
	public static final int save_screenshot = 2131296721;
	public static final int save_screenshot_to_db = 2131296722;
	public static final int save_visible_map_tile = 2131296723;
	public static final int saved_to = 2131296724;
	/**
	 * sbc_name holds 2131296420, and wifi_changing_network holds 2131296421, which closes the low
	 * series that began at 2131296256. aborted continues upward from there at 2131296422.
	 */
	public static final int sbc_name = 2131296420;
	public static final int scan_download_qr_string = 2131296725;
	public static final int scanning = 2131296726;
	public static final int scroll_to = 2131296727;
	public static final int search = 2131296728;
	public static final int search_dialog_close_text = 2131296729;
	public static final int search_dialog_message = 2131296730;
	public static final int search_error_message = 2131296731;
	public static final int search_for = 2131296732;
	public static final int search_google_maps = 2131296733;
	public static final int search_in_db = 2131296734;
	public static final int search_menu_title = 2131296295;
	/**
	 * search_mode starts a forty-eight-line middle-series run at 2131296735. It ends at
	 * starting_shortly with 2131296735 plus 47, or 2131296782, skipping only search_menu_title at
	 * 2131296295.
	 */
	public static final int search_mode = 2131296735;
	public static final int search_properties = 2131296736;
	public static final int search_text_hint = 2131296737;
	public static final int search_the_web = 2131296738;
	public static final int search_wikipedia = 2131296739;
	public static final int searched_for = 2131296740;
	public static final int searching_for = 2131296741;
	public static final int select_device_to_use = 2131296742;
	public static final int send_confirmation_msg_1 = 2131296743;
	public static final int send_confirmation_msg_2 = 2131296744;
	public static final int send_confirmation_msg_3 = 2131296745;
	public static final int sending_file = 2131296746;
	public static final int sending_form = 2131296747;
	public static final int sending_not_possible_yet = 2131296748;
	public static final int sending_to = 2131296749;
	public static final int sensor_system_not_ready_for_startup = 2131296750;
	public static final int sensors_chooser = 2131296751;
	public static final int sent_from_my_app = 2131296752;
	public static final int service_menu = 2131296753;
	public static final int set = 2131296754;
	public static final int set_heading_direction = 2131296755;
	public static final int set_position = 2131296756;
	public static final int share_via = 2131296757;
	public static final int short_description = 2131296758;
	public static final int show = 2131296759;
	public static final int show_destination_in_google_maps = 2131296760;
	public static final int show_download_area = 2131296761;
	public static final int show_geo_image = 2131296762;
	public static final int show_locations_only = 2131296763;
	public static final int show_my_position = 2131296764;
	public static final int show_no_tour = 2131296765;
	public static final int show_route_in_google_maps = 2131296766;
	public static final int show_route_on_all_current_floor = 2131296767;
	public static final int show_route_only_on_current_floor = 2131296768;
	public static final int show_sensor_track = 2131296769;
	public static final int show_solution = 2131296770;
	public static final int show_start_view = 2131296771;
	public static final int skip_app_intro = 2131296772;
	public static final int smart_category_prompt = 2131296773;
	public static final int sms_is_turned_off = 2131296774;
	public static final int sms_plus_call = 2131296775;
	public static final int solution = 2131296776;
	public static final int spot_app_data_folder_name = 2131296777;
	public static final int spot_app_name = 2131296778;
	public static final int start_new_form = 2131296779;
	public static final int start_new_quiz = 2131296780;
	public static final int starting_audio_guide = 2131296781;
	public static final int starting_shortly = 2131296782;
	/**
	 * The eighteen state_ fields hold 2131296947 through 2131296964 in declaration order. This
	 * makes them usable as distinct switch case labels, as long as no other field in the same
	 * switch shares one of those values; two equal constants in one switch are a compile error.
	 */
	public static final int state_completed = 2131296947;
	public static final int state_connecting = 2131296948;
	public static final int state_downloading = 2131296949;
	public static final int state_failed = 2131296950;
	public static final int state_failed_cancelled = 2131296951;
	public static final int state_failed_fetching_url = 2131296952;
	public static final int state_failed_sdcard_full = 2131296953;
	public static final int state_failed_unlicensed = 2131296954;
	public static final int state_fetching_url = 2131296955;
	public static final int state_idle = 2131296956;
	public static final int state_paused_by_request = 2131296957;
	public static final int state_paused_network_setup_failure = 2131296958;
	public static final int state_paused_network_unavailable = 2131296959;
	public static final int state_paused_roaming = 2131296960;
	public static final int state_paused_sdcard_unavailable = 2131296961;
	public static final int state_paused_wifi_disabled = 2131296962;
	public static final int state_paused_wifi_unavailable = 2131296963;
	public static final int state_unknown = 2131296964;
	public static final int status = 2131296783;
	/**
	 * status_bar_notification_info_overflow holds 2131296296, the highest value of the scattered
	 * low block, while status above and still below hold 2131296783 and 2131296784.
	 */
	public static final int status_bar_notification_info_overflow = 2131296296;
	public static final int still = 2131296784;
	public static final int surname = 2131296785;
	public static final int switch_fixed_screen_orientation = 2131296786;
	public static final int switch_map_view = 2131296787;
	public static final int switch_to_search = 2131296788;
	public static final int synch_with_db = 2131296789;
	public static final int tags = 2131296790;
	public static final int take_new_note = 2131296791;
	public static final int take_note = 2131296792;
	public static final int take_picture = 2131296793;
	public static final int take_video = 2131296794;
	public static final int technopark_app_data_folder_name = 2131296795;
	public static final int technopark_app_name = 2131296796;
	public static final int telephone_is_turned_off = 2131296797;
	public static final int telephone_number = 2131296798;
	public static final int terms_of_use = 2131296799;
	/**
	 * The five test_ fields hold 2131296965 through 2131296969. Because these are compile-time
	 * constants, code that reads them keeps the values copied in when it was compiled; changing a
	 * literal here has no effect until that code is recompiled.
	 */
	public static final int test_emergency_telephone_number = 2131296965;
	public static final int test_notice_html_moreText = 2131296966;
	public static final int test_notice_html_moreTextWithImage = 2131296967;
	public static final int test_notice_html_simpleImage = 2131296968;
	public static final int test_notice_html_simpleText = 2131296969;
	/**
	 * text_button_cancel resumes the middle series at 2131296800, one past terms_of_use's
	 * 2131296799. It runs seventeen lines to time at 2131296816, and to on the next line after the
	 * time_remaining fields continues at 2131296817.
	 */
	public static final int text_button_cancel = 2131296800;
	public static final int text_button_cancel_verify = 2131296801;
	public static final int text_button_pause = 2131296802;
	public static final int text_button_resume = 2131296803;
	public static final int text_button_resume_cellular = 2131296804;
	public static final int text_button_wifi_settings = 2131296805;
	public static final int text_note_message = 2131296806;
	public static final int text_note_title = 2131296807;
	public static final int text_paused_cellular = 2131296808;
	public static final int text_paused_cellular_2 = 2131296809;
	public static final int text_validation_complete = 2131296810;
	public static final int text_validation_failed = 2131296811;
	public static final int text_verifying_download = 2131296812;
	public static final int the_app_needs_additional_resources = 2131296813;
	public static final int theme = 2131296814;
	public static final int tile_picture_name = 2131296815;
	public static final int time = 2131296816;
	public static final int time_remaining = 2131296970;
	public static final int time_remaining_notification = 2131296971;
	public static final int to = 2131296817;
	public static final int to_help_you_better_we_need_gps = 2131296818;
	public static final int to_help_you_we_need_sms = 2131296819;
	public static final int to_help_you_we_need_telephone = 2131296820;
	public static final int to_initiate_an_emergency_call_you_need_to_disable_airplane_mode = 2131296821;
	public static final int today = 2131296822;
	public static final int travel_end_date = 2131296823;
	public static final int travel_start_date = 2131296824;
	public static final int turn_off = 2131296825;
	public static final int turn_on = 2131296826;
	/**
	 * The ua_ fields mix two series. 2131296972 to 2131296979 come from the upper series, then
	 * 2131296827 and 2131296828, then 2131296980, then 2131296829 to 2131296839, 2131296981,
	 * 2131296840 to 2131296843, 2131296982 and 2131296983, and finally 2131296844.
	 */
	public static final int ua_channel_copy_toast = 2131296972;
	public static final int ua_channel_notification_ticker = 2131296973;
	public static final int ua_delete = 2131296974;
	public static final int ua_empty_message_list = 2131296975;
	public static final int ua_mark_read = 2131296976;
	public static final int ua_mc_failed_to_load = 2131296977;
	public static final int ua_message_center_title = 2131296978;
	public static final int ua_message_not_selected = 2131296979;
	public static final int ua_notification_button_accept = 2131296827;
	public static final int ua_notification_button_buy_now = 2131296828;
	public static final int ua_notification_button_copy = 2131296980;
	public static final int ua_notification_button_decline = 2131296829;
	public static final int ua_notification_button_dislike = 2131296830;
	public static final int ua_notification_button_download = 2131296831;
	public static final int ua_notification_button_follow = 2131296832;
	public static final int ua_notification_button_less_like = 2131296833;
	public static final int ua_notification_button_like = 2131296834;
	public static final int ua_notification_button_more_like = 2131296835;
	public static final int ua_notification_button_no = 2131296836;
	public static final int ua_notification_button_opt_in = 2131296837;
	public static final int ua_notification_button_opt_out = 2131296838;
	public static final int ua_notification_button_remind = 2131296839;
	public static final int ua_notification_button_save = 2131296981;
	public static final int ua_notification_button_share = 2131296840;
	public static final int ua_notification_button_shop_now = 2131296841;
	public static final int ua_notification_button_unfollow = 2131296842;
	public static final int ua_notification_button_yes = 2131296843;
	public static final int ua_retry_button = 2131296982;
	public static final int ua_select_all = 2131296983;
	public static final int ua_share_dialog_title = 2131296844;
	public static final int updated_at = 2131296845;
	/**
	 * These four fields hold only the ints 2131296984 through 2131296987. No key or secret text is
	 * stored here, and the development and production names differ only in these fixed values.
	 */
	public static final int urbanAirshipPushDevelopmentAppKey = 2131296984;
	public static final int urbanAirshipPushDevelopmentAppSecret = 2131296985;
	public static final int urbanAirshipPushProductionAppKey = 2131296986;
	public static final int urbanAirshipPushProductionAppSecret = 2131296987;
	public static final int use_all_tags = 2131296846;
	public static final int use_no_tags = 2131296847;
	public static final int use_search_filters = 2131296848;
	public static final int valid_from = 2131296849;
	public static final int valid_to = 2131296850;
	public static final int wait_for_calibration_to_be_finished = 2131296851;
	public static final int wait_for_map_saving = 2131296852;
	public static final int walk_parallel_to_line = 2131296853;
	public static final int wifi_changing_network = 2131296421;
	public static final int wifi_data = 2131296854;
	public static final int wrong = 2131296855;
	public static final int wrong_user_credentials = 2131296856;
	/**
	 * yei_bt_imu holds 2131296988, the highest value in the class. The middle series that runs
	 * through the neighbouring lines reaches 2131296856 on the line above.
	 */
	public static final int yei_bt_imu = 2131296988;
	/**
	 * yes continues the middle series at 2131296857 and the last six lines end at zoom_fit_content
	 * with 2131296862. The com_ block then begins at 2131296863, so the middle range and that
	 * block meet without a gap.
	 */
	public static final int yes = 2131296857;
	public static final int you_can_walk_freely = 2131296858;
	public static final int your_answer = 2131296859;
	public static final int your_emergency_notes = 2131296860;
	public static final int your_input = 2131296861;
	public static final int zoom_fit_content = 2131296862;
}
