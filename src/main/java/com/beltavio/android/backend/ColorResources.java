/*
 * Mirrors color resource ids from R as public static final ints, one field per color, each copied
 * from the R.color field of the same name. The class holds ids only; turning an id into an actual
 * color is up to whoever reads the field. If an R field is a compile-time constant, the copy here
 * is one too and is inlined into callers; if not, it is read once when this class initialises.
 */
package com.beltavio.android.backend;

/**
 * Color resource ids.
 */
public final class ColorResources {

	/**
	 * Field names must match R.color names exactly, since each initializer names its R field
	 * directly; renaming or removing a color resource breaks compilation here.
	 */
	public static final int contents_text = R.color.contents_text;
	public static final int encode_view = R.color.encode_view;
	public static final int possible_result_points = R.color.possible_result_points;
	public static final int result_view = R.color.result_view;
	public static final int result_points = R.color.result_points;
	public static final int status_text = R.color.status_text;
	public static final int transparent = R.color.transparent;
	public static final int viewfinder_laser = R.color.viewfinder_laser;
	public static final int viewfinder_mask = R.color.viewfinder_mask;
	public static final int result_minor_text = R.color.result_minor_text;
	public static final int result_text = R.color.result_text;
	public static final int black = R.color.black;
	public static final int app_color_poi_navi_symbols = R.color.app_color_poi_navi_symbols;
	/**
	 * These four transparent primary ids go with the green, lime, chameleon and orange primary and
	 * secondary ids further down; the class links them only by naming.
	 */
	public static final int green_transparent_primary = R.color.green_transparent_primary;
	public static final int lime_transparent_primary = R.color.lime_transparent_primary;
	public static final int chameleon_transparent_primary = R.color.chameleon_transparent_primary;
	public static final int orange_transparent_primary = R.color.orange_transparent_primary;
	public static final int silver = R.color.silver;
	public static final int green = R.color.green;
	public static final int lime_primary = R.color.lime_primary;
	public static final int lime_secondary = R.color.lime_secondary;
	public static final int chameleon_primary = R.color.chameleon_primary;
	public static final int chameleon_secondary = R.color.chameleon_secondary;
	public static final int orange_primary = R.color.orange_primary;
	public static final int orange_secondary = R.color.orange_secondary;
	public static final int transparent_light_gray = R.color.transparent_light_gray;
	public static final int green_primary = R.color.green_primary;
	public static final int green_secondary = R.color.green_secondary;
	/**
	 * The common_google_signin_btn color ids form one block of related names; their order carries
	 * no meaning, because every field is read by name.
	 */
	public static final int common_google_signin_btn_text_light = R.color.common_google_signin_btn_text_light;
	public static final int common_google_signin_btn_text_dark = R.color.common_google_signin_btn_text_dark;
	public static final int common_google_signin_btn_text_dark_default = R.color.common_google_signin_btn_text_dark_default;
	public static final int common_google_signin_btn_text_dark_disabled = R.color.common_google_signin_btn_text_dark_disabled;
	public static final int common_google_signin_btn_text_dark_focused = R.color.common_google_signin_btn_text_dark_focused;
	public static final int common_google_signin_btn_text_dark_pressed = R.color.common_google_signin_btn_text_dark_pressed;
	public static final int common_google_signin_btn_text_light_default = R.color.common_google_signin_btn_text_light_default;
	public static final int common_google_signin_btn_text_light_disabled = R.color.common_google_signin_btn_text_light_disabled;
	public static final int common_google_signin_btn_text_light_focused = R.color.common_google_signin_btn_text_light_focused;
	public static final int common_google_signin_btn_text_light_pressed = R.color.common_google_signin_btn_text_light_pressed;
	public static final int common_google_signin_btn_tint = R.color.common_google_signin_btn_tint;
	public static final int indicator_color = R.color.indicator_color;
	public static final int medium_gray = R.color.medium_gray;
	public static final int gray = R.color.gray;
	public static final int light_gray = R.color.light_gray;
	public static final int transparent_gray = R.color.transparent_gray;
	public static final int transparent_white = R.color.transparent_white;
	/**
	 * app_color_primary, app_color_transparent_primary and app_color_secondary are declared
	 * together here, while app_color_poi_navi_symbols sits apart near the top.
	 */
	public static final int app_color_primary = R.color.app_color_primary;
	public static final int app_color_transparent_primary = R.color.app_color_transparent_primary;
	public static final int app_color_secondary = R.color.app_color_secondary;
	public static final int white = R.color.white;
	public static final int map_buttons_background = R.color.map_buttons_background;
	public static final int poi_detail_color = R.color.poi_detail_color;
	public static final int yellow = R.color.yellow;
	public static final int poi_detail_color_gradient = R.color.poi_detail_color_gradient;
	public static final int red = R.color.red;
	public static final int shadow_color = R.color.shadow_color;
	public static final int set_sensor_gui_color = R.color.set_sensor_gui_color;
	/**
	 * Because these are plain ints, nothing stops a caller from passing one where a drawable or
	 * dimension id is expected; the class name is the only guide to the kind of resource.
	 */
	public static final int list_background = R.color.list_background;
	public static final int list_background_pressed = R.color.list_background_pressed;
	public static final int selected_area = R.color.selected_area;

}
