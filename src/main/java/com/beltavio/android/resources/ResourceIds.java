/*
 * Copies the string resource ids generated in R.string into int constants, so the rest of the app
 * can refer to its text through one class. Each field holds only an id; the text itself is looked
 * up at run time through Android's Resources or Context getString, which picks the translation for
 * the current locale. The fields share no state and need no call order, and the class compiles
 * only while every R.string name it refers to exists in the merged resources.
 */
package com.beltavio.android.resources;

/** String resource ids used throughout the app. */
public final class ResourceIds {

	/**
	 * Each initializer reads the field of the same name in R.string. R resolves without an import
	 * because it sits in this same package, so moving this class to another package means adding
	 * that import.
	 */
	public static final int app_name = R.string.app_name;
	/**
	 * An id only has meaning with this app's own Resources. Looking it up in another package's
	 * Resources finds a different entry or throws Resources.NotFoundException.
	 */
	public static final int incomplete_download_settings = R.string.incomplete_download_settings;
	public static final int network_not_started = R.string.network_not_started;
	public static final int load_from_maps = R.string.load_from_maps;
	public static final int main_menu_my_tours = R.string.main_menu_my_tours;
	/**
	 * database_already_exists and ask_override_existing_database are separate entries with their
	 * own ids. Showing one never implies the other; callers pick each one explicitly.
	 */
	public static final int database_already_exists = R.string.database_already_exists;
	public static final int network_started_successfully = R.string.network_started_successfully;
	public static final int create_new_db = R.string.create_new_db;
	public static final int synch_with_db = R.string.synch_with_db;
	public static final int search_in_db = R.string.search_in_db;
	public static final int ask_override_existing_database = R.string.ask_override_existing_database;
	public static final int currently_not_downloading = R.string.currently_not_downloading;
	public static final int currently_downloading = R.string.currently_downloading;
	public static final int choose_db = R.string.choose_db;
	public static final int please_wait_loading_content = R.string.please_wait_loading_content;
	public static final int do_bluetooth_discovery = R.string.do_bluetooth_discovery;
	public static final int not_enough_internal_disk_space = R.string.not_enough_internal_disk_space;
	public static final int external_storage_not_available = R.string.external_storage_not_available;
	/**
	 * An id names one entry in the string table. Whatever text the entry holds, including any
	 * plural wording, is fixed in the resource file and not decided here.
	 */
	public static final int images = R.string.images;
	public static final int manual_http_download_link = R.string.manual_http_download_link;
	public static final int select_device_to_use = R.string.select_device_to_use;
	public static final int mb_more_needed_to_start = R.string.mb_more_needed_to_start;
	public static final int not_implemented_yet = R.string.not_implemented_yet;
	/**
	 * This is an ordinary static int, so ResourceIds.length is a string id and has nothing to do
	 * with array length.
	 */
	public static final int length = R.string.length;
	public static final int high_res_image_sync_finished = R.string.high_res_image_sync_finished;
	public static final int high_res_image_sync_paused = R.string.high_res_image_sync_paused;
	public static final int no_bt_devices_found = R.string.no_bt_devices_found;
	public static final int ask_do_high_res_image_download = R.string.ask_do_high_res_image_download;

	/**
	 * cancel_download, cancel, button_cancel and text_button_cancel are distinct resource entries
	 * with distinct ids, even if they show the same words. Changing one entry's text leaves the
	 * others as they were.
	 */
	public static final int cancel_download = R.string.cancel_download;

	/**
	 * The entries from here through beltavio_app name selectable sensor sources; keep this group
	 * together so a chooser built from them stays complete.
	 */
	public static final int android_internal_sensors = R.string.android_internal_sensors;
	
	// beltavio IMU names //
	public static final int lpms_bt_imu = R.string.lpms_bt_imu;
	/**
	 * Declaration order gives no field its value, because each id comes from R.string alone.
	 * Adding a source means adding both the string entry and its field, and placing the field
	 * inside the group described above.
	 */
	public static final int memsense_bt_imu = R.string.memsense_bt_imu;
	public static final int memsense_w2_bt_imu = R.string.memsense_w2_bt_imu;
	public static final int yei_bt_imu = R.string.yei_bt_imu;
	public static final int beltavio_ble_isu = R.string.beltavio_ble_isu;
	public static final int beltavio_app = R.string.beltavio_app;
	
	/**
	 * The field name has to match the resource name character for character, however long, because
	 * the initializer refers to R.string by that name. Renaming only the entry in the resource
	 * file breaks compilation here.
	 */
	public static final int download_of_external_resources_not_possible_network_unavailable = R.string.download_of_external_resources_not_possible_network_unavailable; 

	public static final int autonomous_indoor_outdoor_navigation = R.string.autonomous_indoor_outdoor_navigation; 

	public static final int notification_download_complete = R.string.notification_download_complete;
	public static final int notification_download_failed = R.string.notification_download_failed;
	/**
	 * cellular_data, wifi_data and new_data_connection are three independent ids. Nothing in this
	 * class links them to the actual network type; any choice between them happens in the calling
	 * code.
	 */
	public static final int cellular_data = R.string.cellular_data;
	public static final int wifi_data = R.string.wifi_data;
	public static final int new_data_connection = R.string.new_data_connection;
	/**
	 * The state_ ids are plain string ids. No numeric state codes are attached to them here, so a
	 * caller that turns a download state into text must map each code to one of these fields
	 * itself, with state_unknown as a separate entry of its own.
	 */
	public static final int state_completed = R.string.state_completed;
	public static final int state_connecting = R.string.state_connecting;
	public static final int state_downloading = R.string.state_downloading;
	public static final int state_failed = R.string.state_failed;
	public static final int state_failed_cancelled = R.string.state_failed_cancelled;
	public static final int state_failed_fetching_url = R.string.state_failed_fetching_url;
	public static final int state_failed_sdcard_full = R.string.state_failed_sdcard_full;
	public static final int state_failed_unlicensed = R.string.state_failed_unlicensed;
	public static final int state_fetching_url = R.string.state_fetching_url;
	public static final int state_idle = R.string.state_idle;
	public static final int state_paused_by_request = R.string.state_paused_by_request;
	public static final int state_paused_network_setup_failure = R.string.state_paused_network_setup_failure;
	public static final int state_paused_network_unavailable = R.string.state_paused_network_unavailable;
	public static final int state_paused_roaming = R.string.state_paused_roaming;
	public static final int state_paused_sdcard_unavailable = R.string.state_paused_sdcard_unavailable;
	public static final int state_paused_wifi_disabled = R.string.state_paused_wifi_disabled;
	public static final int state_paused_wifi_unavailable = R.string.state_paused_wifi_unavailable;
	public static final int state_unknown = R.string.state_unknown;
	/**
	 * The text_button_ entries are labels only. Any pairing of a button text with an action is
	 * done by the code that builds the button.
	 */
	public static final int text_button_cancel = R.string.text_button_cancel;
	public static final int text_button_cancel_verify = R.string.text_button_cancel_verify;
	public static final int text_button_pause = R.string.text_button_pause;
	public static final int text_button_resume = R.string.text_button_resume;
	public static final int text_button_resume_cellular = R.string.text_button_resume_cellular;
	public static final int text_button_wifi_settings = R.string.text_button_wifi_settings;
	public static final int text_paused_cellular = R.string.text_paused_cellular;
	/**
	 * The _2 suffix makes this a second, separate entry next to text_paused_cellular. Both ids are
	 * valid, and either can be shown without the other.
	 */
	public static final int text_paused_cellular_2 = R.string.text_paused_cellular_2;
	public static final int text_validation_complete = R.string.text_validation_complete;
	public static final int text_validation_failed = R.string.text_validation_failed;
	public static final int text_verifying_download = R.string.text_verifying_download;
	public static final int download_manual = R.string.download_manual;
	public static final int error_downloading = R.string.error_downloading;
	public static final int download_not_successful = R.string.download_not_successful;
	public static final int download_map_area = R.string.download_map_area;
	public static final int show_download_area = R.string.show_download_area;
	public static final int zoom_fit_content= R.string.zoom_fit_content;

	public static final int bookmark_picker_name = R.string.bookmark_picker_name;
	public static final int switch_map_view = R.string.switch_map_view;

	public static final int choose_map_application = R.string.choose_map_application;
	public static final int search = R.string.search;

	/**
	 * Whether an entry takes format arguments depends on its text in the resource file, not on
	 * anything here. Calling getString(id, args) with fewer arguments than the text has
	 * placeholders throws a format exception at run time.
	 */
	public static final int msg_bulk_mode_scanned = R.string.msg_bulk_mode_scanned;
	public static final int msg_camera_framework_bug = R.string.msg_camera_framework_bug;
	public static final int msg_default_format = R.string.msg_default_format;
	public static final int msg_default_meta = R.string.msg_default_meta;
	public static final int msg_default_mms_subject = R.string.msg_default_mms_subject;
	public static final int msg_default_status = R.string.msg_default_status;
	public static final int msg_default_time = R.string.msg_default_time;
	public static final int msg_default_type = R.string.msg_default_type;
	public static final int msg_encode_contents_failed = R.string.msg_encode_contents_failed;
	public static final int msg_error = R.string.msg_error;
	public static final int msg_google_books = R.string.msg_google_books;
	public static final int msg_google_product = R.string.msg_google_product;
	public static final int msg_intent_failed = R.string.msg_intent_failed;
	public static final int msg_invalid_value = R.string.msg_invalid_value;
	public static final int msg_redirect = R.string.msg_redirect;
	public static final int msg_sbc_book_not_searchable = R.string.msg_sbc_book_not_searchable;
	public static final int msg_sbc_failed = R.string.msg_sbc_failed;
	public static final int msg_sbc_no_page_returned = R.string.msg_sbc_no_page_returned;
	public static final int msg_sbc_page = R.string.msg_sbc_page;
	public static final int msg_sbc_results = R.string.msg_sbc_results;
	public static final int msg_sbc_searching_book = R.string.msg_sbc_searching_book;
	public static final int msg_sbc_snippet_unavailable = R.string.msg_sbc_snippet_unavailable;
	public static final int msg_share_explanation = R.string.msg_share_explanation;
	public static final int msg_share_text = R.string.msg_share_text;
	public static final int msg_sure = R.string.msg_sure;
	public static final int msg_unmount_usb = R.string.msg_unmount_usb;
	/**
	 * time_remaining and time_remaining_notification at the end of the class are different
	 * entries. Editing one has no effect on what the other shows.
	 */
	public static final int time_remaining = R.string.time_remaining;

	public static final int appyourpassion_password = R.string.appyourpassion_password;
	public static final int appyourpassion_username = R.string.appyourpassion_username;

	public static final int available_tours = R.string.available_tours; 

	public static final int set_heading_direction = R.string.set_heading_direction;
	public static final int walk_parallel_to_line = R.string.walk_parallel_to_line;
	public static final int wait_for_calibration_to_be_finished = R.string.wait_for_calibration_to_be_finished;
	public static final int wait_for_map_saving = R.string.wait_for_map_saving;
	public static final int could_not_start_barometer = R.string.could_not_start_barometer;
	public static final int service_menu = R.string.service_menu;
	public static final int sensors_chooser = R.string.sensors_chooser;
	public static final int could_not_connect_to_sensor = R.string.could_not_connect_to_sensor;
	public static final int database_not_found = R.string.database_not_found;
	public static final int show_no_tour = R.string.show_no_tour;
	public static final int enter_a_name = R.string.enter_a_name;
	/**
	 * ok here and button_ok further down are separate ids. The same holds for yes and no, as
	 * against the ua_notification_button_yes and _no entries.
	 */
	public static final int ok = R.string.ok;

	/**
	 * Each preferences_ id is an int, so it can be passed straight to any platform call that takes
	 * a string resource id, such as a Preference title or summary setter, with no getString step.
	 */
	public static final int preferences_vibrate_title = R.string.preferences_vibrate_title;
	public static final int preferences_play_beep_title = R.string.preferences_play_beep_title;
	/**
	 * The title and summary here come as a pair. The three front light value texts, auto, off and
	 * on, are separate entries in the sorted block below.
	 */
	public static final int preferences_front_light_title = R.string.preferences_front_light_title;
	public static final int preferences_front_light_summary = R.string.preferences_front_light_summary;
	public static final int preferences_auto_focus_title = R.string.preferences_auto_focus_title;
	public static final int preferences_decode_1D_product_title = R.string.preferences_decode_1D_product_title;
	public static final int preferences_decode_1D_industrial_title = R.string.preferences_decode_1D_industrial_title;
	public static final int preferences_decode_QR_title = R.string.preferences_decode_QR_title;
	public static final int preferences_decode_Data_Matrix_title = R.string.preferences_decode_Data_Matrix_title;
	public static final int preferences_decode_Aztec_title = R.string.preferences_decode_Aztec_title;
	public static final int preferences_decode_PDF417_title = R.string.preferences_decode_PDF417_title;
	public static final int preferences_invert_scan_title = R.string.preferences_invert_scan_title;
	public static final int preferences_disable_continuous_focus_title = R.string.preferences_disable_continuous_focus_title;
	public static final int preferences_disable_continuous_focus_summary = R.string.preferences_disable_continuous_focus_summary;
	public static final int preferences_disable_exposure_title = R.string.preferences_disable_exposure_title;
	public static final int preferences_disable_metering_title = R.string.preferences_disable_metering_title;
	public static final int preferences_disable_barcode_scene_mode_title = R.string.preferences_disable_barcode_scene_mode_title;
	public static final int preferences_auto_open_web_title = R.string.preferences_auto_open_web_title;
	public static final int the_app_needs_additional_resources = R.string.the_app_needs_additional_resources;
	public static final int back = R.string.back;
	public static final int hide_geo_image = R.string.hide_geo_image;
	public static final int show_geo_image = R.string.show_geo_image;
	/**
	 * These fields compile only while the merged resources contain these exact names, whether the
	 * app declares them or a library it includes supplies them. If a library drops or renames one,
	 * this line fails to compile.
	 */
	public static final int common_google_play_services_install_text = R.string.common_google_play_services_install_text;
	public static final int common_google_play_services_install_title = R.string.common_google_play_services_install_title;
	public static final int common_google_play_services_enable_text = R.string.common_google_play_services_enable_text;
	public static final int common_google_play_services_enable_title = R.string.common_google_play_services_enable_title;
	public static final int common_google_play_services_update_text = R.string.common_google_play_services_update_text;
	public static final int common_google_play_services_update_title = R.string.common_google_play_services_update_title;
	public static final int common_google_play_services_updating_text = R.string.common_google_play_services_updating_text;
	public static final int you_can_walk_freely = R.string.you_can_walk_freely;
	/**
	 * This is a string resource, so any number it holds reaches the caller as text and must be
	 * parsed, for example with Long.parseLong. Text that is not a valid number throws
	 * NumberFormatException there, not here.
	 */
	public static final int app_expansion_file_1_size_bytes = R.string.app_expansion_file_1_size_bytes;
	public static final int app_expansion_file_2_size_bytes = R.string.app_expansion_file_2_size_bytes;
	/**
	 * The version entries are strings like the size entries above, so a caller comparing versions
	 * must parse them first. Comparing the raw text orders "10" before "9".
	 */
	public static final int app_expansion_file_1_app_version = R.string.app_expansion_file_1_app_version;
	public static final int app_expansion_file_2_app_version = R.string.app_expansion_file_2_app_version;
	public static final int app_base64_key = R.string.app_base64_key;

	public static final int scan_download_qr_string = R.string.scan_download_qr_string; 
	public static final int scanning = R.string.scanning;
	
	public static final int file_not_found_on_server = R.string.file_not_found_on_server;

	public static final int starting_shortly = R.string.starting_shortly;

	/**
	 * This id comes from R.string, not R.plurals. getString therefore returns one fixed text and
	 * applies no quantity rules; any count-based wording is the caller's job.
	 */
	public static final int plural_pic_affix = R.string.plural_pic_affix;

	public static final int search_error_message = R.string.search_error_message;
	public static final int db_terms_of_use_asset_filename_prefix = R.string.db_terms_of_use_asset_filename_prefix;
	public static final int sbc_name = R.string.sbc_name;
	public static final int add_beltavio_app = R.string.add_beltavio_app;
	public static final int delete_beltavio_app = R.string.delete_beltavio_app;
	public static final int do_you_really_want_to_delete_your_beltavio_app = R.string.do_you_really_want_to_delete_your_beltavio_app;
	public static final int do_you_want_to_restart_the_sensor = R.string.do_you_want_to_restart_the_sensor;
	public static final int configuring_sensor_for = R.string.configuring_sensor_for;
	public static final int do_you_want_to_download_now = R.string.do_you_want_to_download_now;
	public static final int do_not_use_a_sensor = R.string.do_not_use_a_sensor;
	public static final int sensor_system_not_ready_for_startup = R.string.sensor_system_not_ready_for_startup;
	
	/**
	 * app_name_downloader is its own entry beside app_name. Changing one label leaves the other
	 * unchanged.
	 */
	public static final int app_name_downloader = R.string.app_name_downloader;

	public static final int location_services_for_android = R.string.location_services_for_android;
	public static final int google_network_positions = R.string.google_network_positions;
	public static final int turn_on = R.string.turn_on;
	public static final int turn_off = R.string.turn_off;
	public static final int route_to = R.string.route_to;

	public static final int show_locations_only = R.string.show_locations_only;
	public static final int duration = R.string.duration;
	public static final int my_position = R.string.my_position;

	public static final int for_android = R.string.for_android;
	public static final int only_show_on_startup = R.string.only_show_on_startup;

	public static final int choose_tile_provider = R.string.choose_tile_provider;
	public static final int tile_picture_name = R.string.tile_picture_name;
	public static final int go_to_next_tile = R.string.go_to_next_tile;
	/**
	 * Resource names may use camelCase, as here and in rotationSliderText. The field keeps the
	 * exact name so that the initializer resolves.
	 */
	public static final int rotateContent = R.string.rotateContent;
	public static final int route_start = R.string.route_start;
	public static final int route_destination = R.string.route_destination;
	public static final int route_cleared = R.string.route_cleared;
	public static final int floor_chooser = R.string.floor_chooser;
	public static final int positioning = R.string.positioning;
	public static final int automatic_floorplan_switch = R.string.automatic_floorplan_switch;
	public static final int centering_error_message = R.string.centering_error_message;
	public static final int rotationSliderText = R.string.rotationSliderText;
	public static final int connect_to_ip = R.string.connect_to_ip;
	public static final int connect_to_position_receiver = R.string.connect_to_position_receiver;
	public static final int connected_to_position_receiver = R.string.connected_to_position_receiver;
	public static final int fetching_data = R.string.fetching_data;
	public static final int positioning_options = R.string.positioning_options;
	public static final int position_receiver_ip = R.string.position_receiver_ip;
	public static final int positioning_set = R.string.positioning_set;
	public static final int positioning_reset = R.string.positioning_reset;
	public static final int positioning_start = R.string.positioning_start;
	public static final int osm_search_dialog_title = R.string.osm_search_dialog_title;
	public static final int switch_fixed_screen_orientation = R.string.switch_fixed_screen_orientation;
	public static final int search_dialog_close_text = R.string.search_dialog_close_text;
	public static final int search_dialog_message = R.string.search_dialog_message;
	public static final int enter_ip_address = R.string.enter_ip_address;
	public static final int save_screenshot = R.string.save_screenshot;
	public static final int set_position = R.string.set_position;
	public static final int plan_not_found = R.string.plan_not_found;
	public static final int follow_my_position = R.string.follow_my_position;
	public static final int no_route_found = R.string.no_route_found;
	public static final int hide_sensor_track = R.string.hide_sensor_track;
	public static final int show_sensor_track = R.string.show_sensor_track;
	public static final int clean_sensor_track = R.string.clean_sensor_track;
	public static final int clear_active_route = R.string.clear_active_route;
	public static final int show_destination_in_google_maps = R.string.show_destination_in_google_maps;
	public static final int show_route_in_google_maps = R.string.show_route_in_google_maps;
	/**
	 * show_route_only_on_current_floor and show_route_on_all_current_floor are two independent
	 * entries. Switching between them is up to the caller.
	 */
	public static final int show_route_only_on_current_floor = R.string.show_route_only_on_current_floor;
	public static final int show_route_on_all_current_floor = R.string.show_route_on_all_current_floor;
	public static final int show_my_position = R.string.show_my_position;
	public static final int positioning_stop = R.string.positioning_stop;
	public static final int open = R.string.open;
	public static final int cancel = R.string.cancel;
	public static final int enter_password_here = R.string.enter_password_here;
	public static final int wrong_user_credentials = R.string.wrong_user_credentials;
	public static final int save_dialog_title = R.string.save_dialog_title;
	/**
	 * The field uses the resource name exactly as spelled. Correcting the spelling in only one
	 * place, the field or the resource, breaks either this initializer or its callers.
	 */
	public static final int save_dialog_promt = R.string.save_dialog_promt;
	public static final int save_failed = R.string.save_failed;
	public static final int save_map_to_db = R.string.save_map_to_db;
	public static final int save_screenshot_to_db = R.string.save_screenshot_to_db;
	public static final int save_pic_to_db = R.string.save_pic_to_db;
	public static final int menu_share = R.string.menu_share;
	public static final int menu_settings = R.string.menu_settings;
	public static final int menu_help = R.string.menu_help;
	
	/**
	 * These are two separate ids, one for debug and one for release. This class does not choose
	 * between them; the caller must read the one that fits the build.
	 */
	public static final int flurry_app_id_debug = R.string.flurry_app_id_debug;
	public static final int flurry_app_id_release = R.string.flurry_app_id_release;

	public static final int gcmSender = R.string.gcmSender;

    /**
     * The development and production key and secret entries are four independent ids. Nothing here
     * selects a pair, so a caller must read the matching key and secret together.
     */
    public static final int urbanAirshipPushDevelopmentAppKey = R.string.urbanAirshipPushDevelopmentAppKey;
    public static final int urbanAirshipPushDevelopmentAppSecret = R.string.urbanAirshipPushDevelopmentAppSecret;
    public static final int urbanAirshipPushProductionAppKey = R.string.urbanAirshipPushProductionAppKey;
    public static final int urbanAirshipPushProductionAppSecret = R.string.urbanAirshipPushProductionAppSecret;

	public static final int google_file_prefix = R.string.google_file_prefix;

	public static final int app_data_folder_name = R.string.app_data_folder_name;

	public static final int app_description = R.string.app_description;
	public static final int app_startup_aborted = R.string.app_startup_aborted;
	public static final int app_expansion = R.string.app_expansion;
	public static final int another_beltavio_running = R.string.another_beltavio_running;
	public static final int active_route_details = R.string.active_route_details;

	/**
	 * From here to the end of the class, entries are sorted by name in character order, so for
	 * example pick_a_map comes before pick_an_image and save_visible_map_tile before saved_to.
	 * Inserting new fields in sequence keeps that order. The compiler already rejects two fields
	 * with the same name.
	 */
	public static final int aborted = R.string.aborted;
	public static final int active = R.string.active;
	public static final int app_picker_name = R.string.app_picker_name;
	public static final int ask_for_delete = R.string.ask_for_delete;
	public static final int button_add_calendar = R.string.button_add_calendar;
	public static final int button_add_contact = R.string.button_add_contact;
	public static final int button_book_search = R.string.button_book_search;
	public static final int button_cancel = R.string.button_cancel;
	public static final int button_custom_product_search = R.string.button_custom_product_search;
	public static final int button_dial = R.string.button_dial;
	public static final int button_email = R.string.button_email;
	public static final int button_get_directions = R.string.button_get_directions;
	public static final int button_mms = R.string.button_mms;
	public static final int button_ok = R.string.button_ok;
	public static final int button_open_browser = R.string.button_open_browser;
	public static final int button_product_search = R.string.button_product_search;
	public static final int button_search_book_contents = R.string.button_search_book_contents;
	public static final int button_share_app = R.string.button_share_app;
	public static final int button_share_bookmark = R.string.button_share_bookmark;
	public static final int button_share_by_email = R.string.button_share_by_email;
	public static final int button_share_by_sms = R.string.button_share_by_sms;
	public static final int button_share_clipboard = R.string.button_share_clipboard;
	public static final int button_share_contact = R.string.button_share_contact;
	public static final int button_show_map = R.string.button_show_map;
	public static final int button_sms = R.string.button_sms;
	public static final int button_web_search = R.string.button_web_search;
	public static final int button_wifi = R.string.button_wifi;
	public static final int close_button_string = R.string.close_button_string;
	/**
	 * Like the earlier common_google_play_services_ fields, these names must exist in the merged
	 * resources. Otherwise this class stops compiling.
	 */
	public static final int common_google_play_services_enable_button = R.string.common_google_play_services_enable_button;
	public static final int common_google_play_services_install_button = R.string.common_google_play_services_install_button;
	public static final int common_google_play_services_notification_ticker = R.string.common_google_play_services_notification_ticker;
	public static final int common_google_play_services_unknown_issue = R.string.common_google_play_services_unknown_issue;
	public static final int common_google_play_services_unsupported_text = R.string.common_google_play_services_unsupported_text;
	public static final int common_google_play_services_update_button = R.string.common_google_play_services_update_button;
	public static final int common_google_play_services_wear_update_text = R.string.common_google_play_services_wear_update_text;
	public static final int common_open_on_phone = R.string.common_open_on_phone;
	public static final int common_signin_button_text = R.string.common_signin_button_text;
	public static final int common_signin_button_text_long = R.string.common_signin_button_text_long;
	public static final int connecting_to_server = R.string.connecting_to_server;
	public static final int contents_contact = R.string.contents_contact;
	public static final int contents_email = R.string.contents_email;
	public static final int contents_location = R.string.contents_location;
	public static final int contents_phone = R.string.contents_phone;
	public static final int contents_sms = R.string.contents_sms;
	public static final int contents_text = R.string.contents_text;
	public static final int delete = R.string.delete;
	public static final int do_you_want_to_quit = R.string.do_you_want_to_quit;
	public static final int edit = R.string.edit;
	public static final int exit_app = R.string.exit_app;
	public static final int gcm_fallback_notification_channel_label = R.string.gcm_fallback_notification_channel_label;
	public static final int google_search_dialog_title = R.string.google_search_dialog_title;
	public static final int history_clear_one_history_text = R.string.history_clear_one_history_text;
	public static final int history_clear_text = R.string.history_clear_text;
	public static final int history_email_title = R.string.history_email_title;
	public static final int history_empty = R.string.history_empty;
	public static final int history_empty_detail = R.string.history_empty_detail;
	public static final int history_send = R.string.history_send;
	public static final int history_title = R.string.history_title;
	public static final int initializing_data = R.string.initializing_data;
	public static final int kilobytes_per_second = R.string.kilobytes_per_second;
	public static final int loading_database = R.string.loading_database;
	public static final int location_not_available = R.string.location_not_available;
	public static final int location_not_found = R.string.location_not_found;
	public static final int map_not_found = R.string.map_not_found;
	public static final int menu_encode_mecard = R.string.menu_encode_mecard;
	public static final int menu_encode_vcard = R.string.menu_encode_vcard;
	public static final int menu_history = R.string.menu_history;
	public static final int no = R.string.no;
	public static final int off = R.string.off;
	public static final int on = R.string.on;
	public static final int options = R.string.options;
	public static final int pick_a_map = R.string.pick_a_map;
	public static final int pick_an_image = R.string.pick_an_image;
	public static final int pics_left_to_save = R.string.pics_left_to_save;
	public static final int preferences_actions_title = R.string.preferences_actions_title;
	public static final int preferences_bulk_mode_summary = R.string.preferences_bulk_mode_summary;
	public static final int preferences_bulk_mode_title = R.string.preferences_bulk_mode_title;
	public static final int preferences_copy_to_clipboard_title = R.string.preferences_copy_to_clipboard_title;
	public static final int preferences_custom_product_search_summary = R.string.preferences_custom_product_search_summary;
	public static final int preferences_custom_product_search_title = R.string.preferences_custom_product_search_title;
	public static final int preferences_device_bug_workarounds_title = R.string.preferences_device_bug_workarounds_title;
	/**
	 * auto, off and on are three separate value texts for one setting. Mapping the stored setting
	 * value to one of them is left to the caller.
	 */
	public static final int preferences_front_light_auto = R.string.preferences_front_light_auto;
	public static final int preferences_front_light_off = R.string.preferences_front_light_off;
	public static final int preferences_front_light_on = R.string.preferences_front_light_on;
	public static final int preferences_general_title = R.string.preferences_general_title;
	public static final int preferences_history_summary = R.string.preferences_history_summary;
	public static final int preferences_history_title = R.string.preferences_history_title;
	public static final int preferences_invert_scan_summary = R.string.preferences_invert_scan_summary;
	public static final int preferences_name = R.string.preferences_name;
	public static final int preferences_orientation_title = R.string.preferences_orientation_title;
	public static final int preferences_remember_duplicates_summary = R.string.preferences_remember_duplicates_summary;
	public static final int preferences_remember_duplicates_title = R.string.preferences_remember_duplicates_title;
	public static final int preferences_result_title = R.string.preferences_result_title;
	public static final int preferences_scanning_title = R.string.preferences_scanning_title;
	public static final int preferences_search_country = R.string.preferences_search_country;
	public static final int preferences_supplemental_summary = R.string.preferences_supplemental_summary;
	public static final int preferences_supplemental_title = R.string.preferences_supplemental_title;
	public static final int project_type = R.string.project_type;
	public static final int provider_not_found = R.string.provider_not_found;
	public static final int result_address_book = R.string.result_address_book;
	public static final int result_calendar = R.string.result_calendar;
	public static final int result_email_address = R.string.result_email_address;
	public static final int result_geo = R.string.result_geo;
	public static final int result_isbn = R.string.result_isbn;
	public static final int result_product = R.string.result_product;
	public static final int result_sms = R.string.result_sms;
	public static final int result_tel = R.string.result_tel;
	public static final int result_text = R.string.result_text;
	public static final int result_uri = R.string.result_uri;
	public static final int result_wifi = R.string.result_wifi;
	public static final int save_visible_map_tile = R.string.save_visible_map_tile;
	public static final int saved_to = R.string.saved_to;
	public static final int set = R.string.set;
	public static final int status = R.string.status;
	public static final int status_bar_notification_info_overflow = R.string.status_bar_notification_info_overflow;
	/**
	 * This entry is distinct from time_remaining in the earlier block. Notification text and
	 * in-app text can therefore differ without affecting each other.
	 */
	public static final int time_remaining_notification = R.string.time_remaining_notification;
	/**
	 * The ua_ names, like the gcm_ label above, must be present in the merged resources for these
	 * initializers to compile. Each button text is an independent id, even where two texts form a
	 * pair such as like and dislike.
	 */
	public static final int ua_channel_copy_toast = R.string.ua_channel_copy_toast;
	public static final int ua_channel_notification_ticker = R.string.ua_channel_notification_ticker;
	public static final int ua_delete = R.string.ua_delete;
	public static final int ua_empty_message_list = R.string.ua_empty_message_list;
	public static final int ua_mark_read = R.string.ua_mark_read;
	public static final int ua_mc_failed_to_load = R.string.ua_mc_failed_to_load;
	public static final int ua_message_center_title = R.string.ua_message_center_title;
	public static final int ua_message_not_selected = R.string.ua_message_not_selected;
	public static final int ua_notification_button_accept = R.string.ua_notification_button_accept;
	public static final int ua_notification_button_buy_now = R.string.ua_notification_button_buy_now;
	public static final int ua_notification_button_copy = R.string.ua_notification_button_copy;
	public static final int ua_notification_button_decline = R.string.ua_notification_button_decline;
	public static final int ua_notification_button_dislike = R.string.ua_notification_button_dislike;
	public static final int ua_notification_button_download = R.string.ua_notification_button_download;
	public static final int ua_notification_button_follow = R.string.ua_notification_button_follow;
	public static final int ua_notification_button_less_like = R.string.ua_notification_button_less_like;
	public static final int ua_notification_button_like = R.string.ua_notification_button_like;
	public static final int ua_notification_button_more_like = R.string.ua_notification_button_more_like;
	public static final int ua_notification_button_no = R.string.ua_notification_button_no;
	public static final int ua_notification_button_opt_in = R.string.ua_notification_button_opt_in;
	public static final int ua_notification_button_opt_out = R.string.ua_notification_button_opt_out;
	public static final int ua_notification_button_remind = R.string.ua_notification_button_remind;
	public static final int ua_notification_button_save = R.string.ua_notification_button_save;
	public static final int ua_notification_button_share = R.string.ua_notification_button_share;
	public static final int ua_notification_button_shop_now = R.string.ua_notification_button_shop_now;
	public static final int ua_notification_button_unfollow = R.string.ua_notification_button_unfollow;
	public static final int ua_notification_button_yes = R.string.ua_notification_button_yes;
	public static final int ua_retry_button = R.string.ua_retry_button;
	public static final int ua_select_all = R.string.ua_select_all;
	public static final int ua_share_dialog_title = R.string.ua_share_dialog_title;
	public static final int wifi_changing_network = R.string.wifi_changing_network;
	/**
	 * yes is the last field in the sorted block. It is separate from no, from button_ok and from
	 * ua_notification_button_yes, so changing its text affects only the places that use this id.
	 */
	public static final int yes = R.string.yes;

}
