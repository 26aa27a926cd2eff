/*
 * Maps string names to int identifiers through two kinds of fields side by side. Fields with an
 * initializer are compile-time constants that javac copies into every class reading them, so a
 * changed number reaches those classes only after they are recompiled. The blank finals get their
 * values from the static block and are read from this class at run time. Every value lies between
 * 2131296275 and 2131296990, and no two fields share one.
 */
package com.beltavio.android.backend;

/**
 * Reading a constant field does not initialize this class, but the first read of any blank final
 * does, which runs the static block before the value is returned.
 */
public final class StringResources {
	/**
	 * aborted is a blank final, so its value 2131296422 comes from the static block, and the field
	 * cannot serve as a case label or an annotation element.
	 */
	public static final int aborted;

	public static final int active;

	public static final int add_beltavio_app = 2131296429;

	public static final int beltavio_app = 2131296908;

	/**
	 * Set to 2131296909 in the static block, directly after the constant beltavio_app at
	 * 2131296908.
	 */
	public static final int beltavio_ble_isu;

	public static final int android_internal_sensors;
	
	public static final int app_name = 2131296297;

	/**
	 * app_expansion through ask_override_existing_database take 2131296439 to 2131296446 in the
	 * static block, with no field here at 2131296445, and autonomous_indoor_outdoor_navigation
	 * follows as a constant at 2131296448.
	 */
	public static final int app_expansion;

	public static final int app_name_downloader;

	public static final int app_picker_name = 2131296298;

	public static final int app_startup_aborted;

	public static final int appyourpassion_password;

	public static final int appyourpassion_username;

	public static final int ask_do_high_res_image_download;

	public static final int ask_override_existing_database;

	public static final int autonomous_indoor_outdoor_navigation = 2131296448;

	public static final int bookmark_picker_name = 2131296299;

	/**
	 * button_ok and button_cancel are blank finals whose values, 2131296309 and 2131296303, fill
	 * the gaps in the button_ run, between button_mms and button_open_browser and between
	 * button_book_search and button_custom_product_search.
	 */
	public static final int button_ok;

	public static final int button_cancel;

	/**
	 * The button_ constants climb from 2131296300 to 2131296322 in name order; with the two blank
	 * finals above, those 23 numbers are all taken.
	 */
	public static final int button_add_calendar = 2131296300;
	public static final int button_add_contact = 2131296301;
	public static final int button_book_search = 2131296302;
	public static final int button_custom_product_search = 2131296304;
	public static final int button_dial = 2131296305;
	public static final int button_email = 2131296306;
	public static final int button_get_directions = 2131296307;
	public static final int button_mms = 2131296308;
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

	public static final int cancel;

	public static final int cellular_data;

	public static final int choose_db;

	/**
	 * The common_google_play_services_ and common_ entries cover 2131296275 through 2131296291
	 * with no gaps and hold the lowest values in the class.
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

	public static final int configuring_sensor_for;

	public static final int connecting_to_server;

	/**
	 * contents_, history_, menu_, msg_, preferences_ and result_ form one gapless constant run
	 * from 2131296323 to 2131296419, so for example msg_bulk_mode_scanned at 2131296342 is one
	 * above menu_share.
	 */
	public static final int contents_contact = 2131296323;
	public static final int contents_email = 2131296324;
	public static final int contents_location = 2131296325;
	public static final int contents_phone = 2131296326;
	public static final int contents_sms = 2131296327;
	public static final int contents_text = 2131296328;

	public static final int could_not_connect_to_sensor;

	public static final int could_not_start_barometer;

	/**
	 * create_new_db at 2131296488 is a constant between the blank finals could_not_start_barometer
	 * at 2131296487 and currently_downloading at 2131296490, so the two field kinds interleave
	 * across the name-ordered numbers.
	 */
	public static final int create_new_db = 2131296488;

	public static final int currently_downloading;

	public static final int currently_not_downloading;

	public static final int database_already_exists;

	/**
	 * database_not_found is a constant at 2131296495, one above the blank final
	 * database_already_exists at 2131296494.
	 */
	public static final int database_not_found = 2131296495;

	public static final int db_terms_of_use_asset_filename_prefix;

	public static final int delete_beltavio_app;

	public static final int do_bluetooth_discovery = 2131296506;

	public static final int do_not_use_a_sensor;

	public static final int do_you_really_want_to_delete_your_beltavio_app;

	public static final int do_you_want_to_download_now;

	public static final int do_you_want_to_quit;

	public static final int do_you_want_to_restart_the_sensor;

	public static final int download_manual;

	public static final int download_not_successful;

	public static final int download_of_external_resources_not_possible_network_unavailable;

	public static final int enter_password_here;

	public static final int error_downloading;

	public static final int exit_app;

	public static final int external_storage_not_available;

	public static final int file_not_found_on_server;

	public static final int for_android = 2131296572;

	public static final int google_network_positions;

	public static final int high_res_image_sync_finished;

	public static final int high_res_image_sync_paused;

	public static final int history_clear_one_history_text = 2131296329;
	public static final int history_clear_text = 2131296330;
	public static final int history_email_title = 2131296331;
	public static final int history_empty = 2131296332;
	public static final int history_empty_detail = 2131296333;
	public static final int history_send = 2131296334;
	public static final int history_title = 2131296335;

	public static final int images;

	public static final int incomplete_download_settings;

	public static final int initializing_data;
	
	public static final int kilobytes_per_second;

	public static final int loading_database = 2131296617;

	public static final int lpms_bt_imu;

	public static final int manual_http_download_link;

	public static final int mb_more_needed_to_start;

	public static final int memsense_bt_imu;

	public static final int memsense_w2_bt_imu;

	public static final int menu_encode_mecard = 2131296336;
	public static final int menu_encode_vcard = 2131296337;
	public static final int menu_help = 2131296338;
	public static final int menu_history = 2131296339;
	public static final int menu_settings = 2131296340;
	public static final int menu_share = 2131296341;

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

	public static final int network_not_started;

	public static final int network_started_successfully;

	/**
	 * no, ok and yes are blank finals set to 2131296650, 2131296667 and 2131296857; they are not
	 * adjacent, so no one of them can be derived from another by offset.
	 */
	public static final int no;

	public static final int no_bt_devices_found;

	public static final int not_enough_internal_disk_space;

	public static final int not_implemented_yet;

	/**
	 * The two notification_download_ constants, 2131296944 and 2131296945, sit in a higher block
	 * shared with the state_ entries and with several fields assigned in the static block.
	 */
	public static final int notification_download_complete = 2131296944;
	public static final int notification_download_failed = 2131296945;

	public static final int ok;

	public static final int only_show_on_startup;
	
	/**
	 * Written in hex unlike the rest: 0x7f0902de is 2131296990 and 0x7f0902dd is 2131296989, the
	 * two largest values here, so the message number is one above the title number.
	 */
	public static final int permission_dialog_message_default = 0x7f0902de;
	public static final int permission_dialog_title_default = 0x7f0902dd;
	/**
	 * positioning, positioning_options and positioning_reset get 2131296685 to 2131296687 in the
	 * static block; positioning_start at 2131296689 and positioning_stop at 2131296690 follow, and
	 * no field here takes 2131296688.
	 */
	public static final int positioning;

	public static final int positioning_options;

	public static final int positioning_reset;

	public static final int positioning_start = 2131296689;

	public static final int positioning_stop;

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

	/**
	 * project_type, scanning and select_device_to_use are plain constants at 2131296698,
	 * 2131296726 and 2131296742, while their neighbours scan_download_qr_string and the sensor_
	 * fields are assigned in the static block.
	 */
	public static final int project_type = 2131296698;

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

	/**
	 * sbc_name at 2131296420 and wifi_changing_network at 2131296421 close the long constant run;
	 * the next number, 2131296422, belongs to the blank final aborted.
	 */
	public static final int sbc_name = 2131296420;

	public static final int scan_download_qr_string;

	public static final int scanning = 2131296726;

	public static final int select_device_to_use = 2131296742;

	public static final int sensor_system_not_ready_for_startup;

	public static final int sensors_chooser;

	public static final int starting_shortly;

	/**
	 * The eighteen state_ constants form the gapless range 2131296947 to 2131296964, so for
	 * example state_idle minus state_completed is 9, its place in this list counting from zero.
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

	public static final int status;

	/**
	 * text_button_cancel through text_button_wifi_settings cover 2131296800 to 2131296805, with
	 * the blank finals text_button_pause and text_button_resume taking 2131296802 and 2131296803
	 * from the static block.
	 */
	public static final int text_button_cancel = 2131296800;

	public static final int text_button_cancel_verify = 2131296801;

	public static final int text_button_pause;

	public static final int text_button_resume;

	public static final int text_button_resume_cellular = 2131296804;

	public static final int text_button_wifi_settings = 2131296805;

	public static final int text_paused_cellular = 2131296808;

	public static final int text_paused_cellular_2 = 2131296809;

	public static final int text_validation_complete = 2131296810;

	public static final int text_validation_failed = 2131296811;

	public static final int text_verifying_download = 2131296812;

	public static final int the_app_needs_additional_resources;

	/**
	 * time_remaining is set to 2131296970 in the static block, one below the constant
	 * time_remaining_notification at 2131296971.
	 */
	public static final int time_remaining;

	public static final int time_remaining_notification = 2131296971;

	/**
	 * turn_off is a constant at 2131296825 while turn_on is a blank final set to 2131296826, so
	 * only turn_off can appear where a constant expression is required.
	 */
	public static final int turn_off = 2131296825;

	public static final int turn_on;

	public static final int wifi_changing_network = 2131296421;

	public static final int wifi_data;

	public static final int wrong_user_credentials;

	public static final int yei_bt_imu;

	public static final int yes;

	static {
		// Each blank final declared above must be assigned exactly once here or compilation fails;
		// the assignments follow declaration order, not numeric order, and run once when the class
		// is first initialized.
		aborted = 2131296422;
		active = 2131296427;
		beltavio_ble_isu = 2131296909;
		android_internal_sensors = 2131296435;
		app_expansion = 2131296439;
		app_name_downloader = 2131296440;
		app_startup_aborted = 2131296441;
		appyourpassion_password = 2131296442;
		appyourpassion_username = 2131296443;
		ask_do_high_res_image_download = 2131296444;
		ask_override_existing_database = 2131296446;
		button_ok = 2131296309;
		button_cancel = 2131296303;
		cancel = 2131296456;
		cellular_data = 2131296464;
		choose_db = 2131296468;
		configuring_sensor_for = 2131296479;
		connecting_to_server = 2131296484;
		could_not_connect_to_sensor = 2131296486;
		could_not_start_barometer = 2131296487;
		currently_downloading = 2131296490;
		currently_not_downloading = 2131296491;
		database_already_exists = 2131296494;
		db_terms_of_use_asset_filename_prefix = 2131296499;
		delete_beltavio_app = 2131296503;
		do_not_use_a_sensor = 2131296507;
		do_you_really_want_to_delete_your_beltavio_app = 2131296509;
		do_you_want_to_download_now = 2131296510;
		do_you_want_to_quit = 2131296512;
		do_you_want_to_restart_the_sensor = 2131296513;
		download_manual = 2131296516;
		download_not_successful = 2131296518;
		download_of_external_resources_not_possible_network_unavailable = 2131296519;
		enter_password_here = 2131296532;
		error_downloading = 2131296535;
		exit_app = 2131296538;
		external_storage_not_available = 2131296539;
		file_not_found_on_server = 2131296559;
		google_network_positions = 2131296589;
		high_res_image_sync_finished = 2131296597;
		high_res_image_sync_paused = 2131296598;
		images = 2131296602;
		incomplete_download_settings = 2131296607;
		initializing_data = 2131296608;
		// kilobytes_per_second, lpms_bt_imu, manual_http_download_link and the memsense_ fields
		// take values from 2131296937 to 2131296943, the higher block, rather than continuing the
		// numbers of the neighbouring assignments.
		kilobytes_per_second = 2131296937;
		lpms_bt_imu = 2131296940;
		manual_http_download_link = 2131296941;
		mb_more_needed_to_start = 2131296639;
		memsense_bt_imu = 2131296942;
		memsense_w2_bt_imu = 2131296943;
		network_not_started = 2131296646;
		network_started_successfully = 2131296647;
		no = 2131296650;
		no_bt_devices_found = 2131296652;
		not_enough_internal_disk_space = 2131296662;
		not_implemented_yet = 2131296663;
		ok = 2131296667;
		only_show_on_startup = 2131296671;
		positioning = 2131296685;
		positioning_options = 2131296686;
		positioning_reset = 2131296687;
		positioning_stop = 2131296690;
		scan_download_qr_string = 2131296725;
		sensor_system_not_ready_for_startup = 2131296750;
		sensors_chooser = 2131296751;
		starting_shortly = 2131296782;
		status = 2131296783;
		text_button_pause = 2131296802;
		text_button_resume = 2131296803;
		the_app_needs_additional_resources = 2131296813;
		time_remaining = 2131296970;
		turn_on = 2131296826;
		wifi_data = 2131296854;
		wrong_user_credentials = 2131296856;
		// 2131296988 is the largest value this block assigns; only the two hex constants lie above
		// it.
		yei_bt_imu = 2131296988;
		yes = 2131296857;
	}
}
