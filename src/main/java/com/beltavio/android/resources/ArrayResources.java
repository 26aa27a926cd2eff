/*
 * Groups six int constants numbered 0x7f0f0000 through 0x7f0f0005 in listed order; each keeps the
 * upper half 0x7f0f, so none can equal a constant from the other classes alongside it.
 */
package com.beltavio.android.resources;

public final class ArrayResources {
   public static final int country_codes=0x7f0f0000;
   public static final int predefined_apps_automatic_download_links=0x7f0f0001;
   public static final int predefined_apps_open_uri_links=0x7f0f0002;
   public static final int predefined_apps_suggested_download_links=0x7f0f0003;
   public static final int preferences_front_light_options=0x7f0f0004;
   public static final int preferences_front_light_values=0x7f0f0005;
}
