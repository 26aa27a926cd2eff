/*
 * Declares the mobile app's configurable settings as a fixed array of typed setting objects, each
 * with a default value and each tagged for the mobile app. A setting's key string is the display
 * text held by a Keys constant, because each entry passes the constant's toString() rather than
 * its name. The app start layout is kept as an integer holding an AppStartLayouts ordinal, so the
 * order of those constants is part of the stored value. getSettings hands every caller the same
 * static array.
 */
package at.ixdavan.bauinf.db.lookup;

import at.ixdavan.bauinf.db.ApplicationSettings;
import at.ixdavan.bauinf.db.util.BooleanSetting;
import at.ixdavan.bauinf.db.util.ColorSetting;
import at.ixdavan.bauinf.db.util.IntegerSetting;
import at.ixdavan.bauinf.db.util.Setting;

public class MobileAppSettings {
    /**
     * The defaults are true for most ALLOW_* flags, 5 for the splash duration, -1 for the start
     * point and "FFFFFF" for the map colour. For APP_START_LAYOUT,
     * SHOW_MAP_AND_POI_INFO_ON_STARTUP is third in its enum, so its ordinal() is 2 and the integer
     * default becomes 2.
     */
    private static final Setting[] settings = {
            new BooleanSetting(MobileAppSettings.Keys.ALLOW_USER_CONTENT_ROTATION.toString(), true, ApplicationSettings.APPLICATION.MOBILE_APP),
            new BooleanSetting(MobileAppSettings.Keys.ALLOW_ALL_ROUTE_SECTION_DISPLAY.toString(), true, ApplicationSettings.APPLICATION.MOBILE_APP),
            new BooleanSetting(MobileAppSettings.Keys.ALLOW_SCREENSHOTS.toString(), true, ApplicationSettings.APPLICATION.MOBILE_APP),
            new BooleanSetting(MobileAppSettings.Keys.ALLOW_WHOLE_SENSOR_TRACK_DISPLAY.toString(), true, ApplicationSettings.APPLICATION.MOBILE_APP),
            new BooleanSetting(MobileAppSettings.Keys.ALLOW_POSITION_RECEIVER_CONNECTION.toString(), true, ApplicationSettings.APPLICATION.MOBILE_APP),
            new BooleanSetting(MobileAppSettings.Keys.ALLOW_EXTERNAL_SENSOR_POSITIONING.toString(), true, ApplicationSettings.APPLICATION.MOBILE_APP),
            new BooleanSetting(MobileAppSettings.Keys.ALLOW_GPS_WLAN_POSITIONING.toString(), true, ApplicationSettings.APPLICATION.MOBILE_APP),
            new BooleanSetting(MobileAppSettings.Keys.ALLOW_INTERNAL_IMU_POSITIONING.toString(), true, ApplicationSettings.APPLICATION.MOBILE_APP),
            new BooleanSetting(MobileAppSettings.Keys.ALLOW_SHOWCASE_SETTINGS.toString(), true, ApplicationSettings.APPLICATION.MOBILE_APP),
            new BooleanSetting(MobileAppSettings.Keys.USE_ADD_TO_WATCHLIST_EXTRA_ROW.toString(), false, ApplicationSettings.APPLICATION.MOBILE_APP),
            new IntegerSetting(MobileAppSettings.Keys.SPLASH_SCREEN_DURATION.toString(), 5, ApplicationSettings.APPLICATION.MOBILE_APP),
            new BooleanSetting(MobileAppSettings.Keys.SPLASH_SHOW_ALL.toString(), false, ApplicationSettings.APPLICATION.MOBILE_APP),
            new IntegerSetting(MobileAppSettings.Keys.APP_START_POINT.toString(), -1, ApplicationSettings.APPLICATION.MOBILE_APP),
            new BooleanSetting(MobileAppSettings.Keys.NON_GEOGRAPHIC_MAP.toString(), false, ApplicationSettings.APPLICATION.MOBILE_APP),
            new ColorSetting(MobileAppSettings.Keys.MAP_BACKGROUND_COLOR.toString(), "FFFFFF", ApplicationSettings.APPLICATION.MOBILE_APP),
            new IntegerSetting(MobileAppSettings.Keys.APP_START_LAYOUT.toString(), MobileAppSettings.Keys.AppStartLayouts.SHOW_MAP_AND_POI_INFO_ON_STARTUP.ordinal(), ApplicationSettings.APPLICATION.MOBILE_APP)

    };

    /**
     * Returns all settings.
     */
    public static Setting[] getSettings() {
        return settings;
    }

	/**
	 * toString returns the text given to each constant, so ALLOW_SCREENSHOTS.toString() yields
	 * "Allow Screenshots" rather than "ALLOW_SCREENSHOTS". Editing that text changes the key
	 * string handed to the setting in the array above.
	 */
	public enum Keys {
	    ALLOW_USER_CONTENT_ROTATION("Allow user content rotation"),
	    ALLOW_ALL_ROUTE_SECTION_DISPLAY("Allow all route section display"),
	    ALLOW_SCREENSHOTS("Allow Screenshots"),
	    ALLOW_WHOLE_SENSOR_TRACK_DISPLAY("Allow whole sensor track display"),
	    ALLOW_POSITION_RECEIVER_CONNECTION("Allow connection to position receiver"),
	    ALLOW_EXTERNAL_SENSOR_POSITIONING("Allow external sensor positioning"),
	    ALLOW_GPS_WLAN_POSITIONING("Allow GPS/WLAN positioning"),
	    ALLOW_INTERNAL_IMU_POSITIONING("Allow internal smartphone IMU positioning"),
	    ALLOW_SHOWCASE_SETTINGS("Allow Service Menu"),
	    USE_ADD_TO_WATCHLIST_EXTRA_ROW("POI row layout with Add-To-Watchlist Button"),
	    SPLASH_SCREEN_DURATION("Splash duration"),
	    SPLASH_SHOW_ALL("Show all images in splash"),
	    APP_START_POINT("App Start point"),
	    APP_START_LAYOUT("App Start Layout"),
	    NON_GEOGRAPHIC_MAP("Non-geographic map"),
	    MAP_BACKGROUND_COLOR("Map background color"),;


	    Keys() {
	        keyName = this.toString();
	    }

	    Keys(String keyName) {
	        this.keyName = keyName;
	    }


	    /**
	     * The field initializer runs before either constructor body, so the name assigned in a
	     * constructor replaces this empty string.
	     */
	    private String keyName = "";

	    @Override
	    public String toString() {
	        return keyName;
	    }

		/**
		 * These ordinals are the integers APP_START_LAYOUT holds: 0 shows POI info only, 1 shows
		 * the map only and 2 shows both. Reordering or inserting constants changes what each
		 * stored integer means.
		 */
		public enum AppStartLayouts {
		    SHOW_POI_INFO_ONLY_ON_STARTUP,
		    SHOW_MAP_ONLY_ON_STARTUP,
		    SHOW_MAP_AND_POI_INFO_ON_STARTUP
		}
	}
}
