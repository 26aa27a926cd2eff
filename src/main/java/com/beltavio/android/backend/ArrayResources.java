/*
 * Re-exports array resource ids from R under the same names. Each field copies the R.array value
 * of the same name, so its value is whatever id the resource build assigns.
 */
package com.beltavio.android.backend;

/**
 * Array resource ids.
 */
public final class ArrayResources {

	public static final int country_codes = R.array.country_codes;
	public static final int preferences_front_light_options = R.array.preferences_front_light_options;
	public static final int preferences_front_light_values = R.array.preferences_front_light_values;

	public static final int predefined_apps_automatic_download_links = R.array.predefined_apps_automatic_download_links;
	public static final int predefined_apps_open_uri_links = R.array.predefined_apps_open_uri_links;
	public static final int predefined_apps_suggested_download_links = R.array.predefined_apps_suggested_download_links;

}
