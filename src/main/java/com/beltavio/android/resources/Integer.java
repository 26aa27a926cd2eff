/*
 * Six named int constants; inside this package the simple name Integer means this class, so the
 * boxed type must be written java.lang.Integer.
 */
package com.beltavio.android.resources;

public final class Integer {
	public static final int cancel_button_image_alpha = 2131623939;
	public static final int google_play_services_version = 2131623940;
	public static final int status_bar_notification_info_maxnum = 2131623941;
	public static final int ua_iam_animation_duration = 2131623936;
	public static final int urbanAirshipPushDevelopmentLogLevel = 2131623948;
	public static final int urbanAirshipPushProductionLogLevel = 2131623949;

}
