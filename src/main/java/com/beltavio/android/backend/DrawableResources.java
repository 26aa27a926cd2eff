/*
 * Mirrors drawable resource ids from R as public static final ints, each copied from the
 * R.drawable field of the same name. The positioning options dialog in PositioningActivity reads
 * stop_positioning and finger_sensors from here as its item icons. As with the other resource
 * mirrors, a field is a compile-time constant only when its R counterpart is one; otherwise it is
 * read when this class initialises.
 */
package com.beltavio.android.backend;

/**
 * Drawable resource ids.
 */
public final class DrawableResources {

	/**
	 * A renamed or deleted drawable breaks compilation here, because every initializer names its
	 * R.drawable field directly.
	 */
	public static final int download = R.drawable.download;
	public static final int app_icon = R.drawable.app_icon;
	public static final int scanner_symbol = R.drawable.scanner_symbol;
	public static final int loading = R.drawable.loading;
	public static final int db_icon = R.drawable.db_icon;
	/**
	 * Several sensors ids are declared in this class: wlangps, memsense, yei, smartphone, lpms and
	 * finger. finger_sensors is the icon of the reset entry in the positioning options.
	 */
	public static final int wlangps_sensors = R.drawable.wlangps_sensors;
	public static final int db_icon_loaded = R.drawable.db_icon_loaded;
	public static final int memsense_sensors = R.drawable.memsense_sensors;
	public static final int yei_sensors = R.drawable.yei_sensors;
	public static final int spot_app_icon = R.drawable.spot_app_icon;
	public static final int rounded_corners_thumbnail_rectangle = R.drawable.rounded_corners_thumbnail_rectangle;
	/**
	 * cancel and cancel_red, like ok and ok_green, are separate ids; the caller picks the colored
	 * variant.
	 */
	public static final int cancel = R.drawable.cancel;
	public static final int cancel_red = R.drawable.cancel_red;
	public static final int delete = R.drawable.delete;
	public static final int smartphone_sensors = R.drawable.smartphone_sensors;
	public static final int ok_green = R.drawable.ok_green;
	public static final int unchecked = R.drawable.unchecked;
	public static final int checked = R.drawable.checked;
	public static final int share_via_barcode = R.drawable.share_via_barcode;
	public static final int external_link_tag_overlay = R.drawable.external_link_tag_overlay;
	public static final int lpms_sensors = R.drawable.lpms_sensors;
	/**
	 * Icon of the stop entry that the positioning options dialog always shows, loaded there
	 * through AppHelper.getResourceBitmap with the arguments 100, 100.
	 */
	public static final int stop_positioning = R.drawable.stop_positioning;
	public static final int finger_sensors = R.drawable.finger_sensors;
	public static final int start_positioning = R.drawable.start_positioning;
	public static final int download_tag_overlay = R.drawable.download_tag_overlay;
	public static final int list_selector = R.drawable.list_selector;
	public static final int list_item_bg_normal = R.drawable.list_item_bg_normal;
	public static final int list_item_bg_pressed = R.drawable.list_item_bg_pressed;
	public static final int beltavio = R.drawable.beltavio;
	public static final int help = R.drawable.help;
	public static final int world = R.drawable.world;
	public static final int bt = R.drawable.bt;
	public static final int ok = R.drawable.ok;
	public static final int watch = R.drawable.watch;
	public static final int smartphone = R.drawable.smartphone;
	public static final int notify_panel_notification_icon_bg = R.drawable.notify_panel_notification_icon_bg;
    public static final int ic_status_mylocation = R.drawable.ic_status_mylocation;
	public static final int db_icon_add = R.drawable.db_icon_add;
	public static final int launcher_icon = R.drawable.launcher_icon;
	/**
	 * A disabled and standard pair declared just before the sign-in button block.
	 */
	public static final int googleg_disabled_color_18 = R.drawable.googleg_disabled_color_18;
	public static final int googleg_standard_color_18 = R.drawable.googleg_standard_color_18;
	/**
	 * The sign-in icon and text drawables each come in dark and light variants, each with a base,
	 * normal_background, normal and focused id, plus one shared disabled id per kind.
	 */
	public static final int common_google_signin_btn_icon_dark             = R.drawable.common_google_signin_btn_icon_dark;
	public static final int common_google_signin_btn_icon_dark_normal_background = R.drawable.common_google_signin_btn_icon_dark_normal_background;
	public static final int common_google_signin_btn_icon_dark_normal            = R.drawable.common_google_signin_btn_icon_dark_normal;
	public static final int common_google_signin_btn_icon_dark_focused          = R.drawable.common_google_signin_btn_icon_dark_focused;
	public static final int common_google_signin_btn_icon_disabled              = R.drawable.common_google_signin_btn_icon_disabled;
	public static final int common_google_signin_btn_icon_light             = R.drawable.common_google_signin_btn_icon_light;
	public static final int common_google_signin_btn_icon_light_normal_background = R.drawable.common_google_signin_btn_icon_light_normal_background;
	public static final int common_google_signin_btn_icon_light_normal            = R.drawable.common_google_signin_btn_icon_light_normal;
	public static final int common_google_signin_btn_icon_light_focused          = R.drawable.common_google_signin_btn_icon_light_focused;
	public static final int common_google_signin_btn_text_dark             = R.drawable.common_google_signin_btn_text_dark;
	public static final int common_google_signin_btn_text_dark_normal_background = R.drawable.common_google_signin_btn_text_dark_normal_background;
	public static final int common_google_signin_btn_text_dark_normal            = R.drawable.common_google_signin_btn_text_dark_normal;
	public static final int common_google_signin_btn_text_dark_focused          = R.drawable.common_google_signin_btn_text_dark_focused;
	public static final int common_google_signin_btn_text_disabled              = R.drawable.common_google_signin_btn_text_disabled;
	public static final int common_google_signin_btn_text_light             = R.drawable.common_google_signin_btn_text_light;
	public static final int common_google_signin_btn_text_light_normal_background = R.drawable.common_google_signin_btn_text_light_normal_background;
	public static final int common_google_signin_btn_text_light_normal            = R.drawable.common_google_signin_btn_text_light_normal;
	public static final int common_google_signin_btn_text_light_focused          = R.drawable.common_google_signin_btn_text_light_focused;

	public static final int common_full_open_on_phone = R.drawable.common_full_open_on_phone;
}
