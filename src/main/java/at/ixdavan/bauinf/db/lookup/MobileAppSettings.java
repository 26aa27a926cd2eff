package at.ixdavan.bauinf.db.lookup;

import at.ixdavan.bauinf.db.ApplicationSettings$APPLICATION;
import at.ixdavan.bauinf.db.util.BooleanSetting;
import at.ixdavan.bauinf.db.util.ColorSetting;
import at.ixdavan.bauinf.db.util.IntegerSetting;
import at.ixdavan.bauinf.db.util.Setting;

/**
 * Static table of the mobile app's settings, each built with its key's display name, a default
 * value and the MOBILE_APP application.
 */
public class MobileAppSettings {
    /**
     * The APP_START_LAYOUT default is stored as an enum ordinal (2 for
     * SHOW_MAP_AND_POI_INFO_ON_STARTUP), so reordering AppStartLayouts changes what that number
     * means.
     */
    private static final Setting[] settings = {
            new BooleanSetting(MobileAppSettings$Keys.ALLOW_USER_CONTENT_ROTATION.toString(), true, ApplicationSettings$APPLICATION.MOBILE_APP),
            new BooleanSetting(MobileAppSettings$Keys.ALLOW_ALL_ROUTE_SECTION_DISPLAY.toString(), true, ApplicationSettings$APPLICATION.MOBILE_APP),
            new BooleanSetting(MobileAppSettings$Keys.ALLOW_SCREENSHOTS.toString(), true, ApplicationSettings$APPLICATION.MOBILE_APP),
            new BooleanSetting(MobileAppSettings$Keys.ALLOW_WHOLE_SENSOR_TRACK_DISPLAY.toString(), true, ApplicationSettings$APPLICATION.MOBILE_APP),
            new BooleanSetting(MobileAppSettings$Keys.ALLOW_POSITION_RECEIVER_CONNECTION.toString(), true, ApplicationSettings$APPLICATION.MOBILE_APP),
            new BooleanSetting(MobileAppSettings$Keys.ALLOW_EXTERNAL_SENSOR_POSITIONING.toString(), true, ApplicationSettings$APPLICATION.MOBILE_APP),
            new BooleanSetting(MobileAppSettings$Keys.ALLOW_GPS_WLAN_POSITIONING.toString(), true, ApplicationSettings$APPLICATION.MOBILE_APP),
            new BooleanSetting(MobileAppSettings$Keys.ALLOW_INTERNAL_IMU_POSITIONING.toString(), true, ApplicationSettings$APPLICATION.MOBILE_APP),
            new BooleanSetting(MobileAppSettings$Keys.ALLOW_SHOWCASE_SETTINGS.toString(), true, ApplicationSettings$APPLICATION.MOBILE_APP),
            new BooleanSetting(MobileAppSettings$Keys.USE_ADD_TO_WATCHLIST_EXTRA_ROW.toString(), false, ApplicationSettings$APPLICATION.MOBILE_APP),
            new IntegerSetting(MobileAppSettings$Keys.SPLASH_SCREEN_DURATION.toString(), 5, ApplicationSettings$APPLICATION.MOBILE_APP),
            new BooleanSetting(MobileAppSettings$Keys.SPLASH_SHOW_ALL.toString(), false, ApplicationSettings$APPLICATION.MOBILE_APP),
            new IntegerSetting(MobileAppSettings$Keys.APP_START_POINT.toString(), -1, ApplicationSettings$APPLICATION.MOBILE_APP),
            new BooleanSetting(MobileAppSettings$Keys.NON_GEOGRAPHIC_MAP.toString(), false, ApplicationSettings$APPLICATION.MOBILE_APP),
            new ColorSetting(MobileAppSettings$Keys.MAP_BACKGROUND_COLOR.toString(), "FFFFFF", ApplicationSettings$APPLICATION.MOBILE_APP),
            new IntegerSetting(MobileAppSettings$Keys.APP_START_LAYOUT.toString(), MobileAppSettings$Keys$AppStartLayouts.SHOW_MAP_AND_POI_INFO_ON_STARTUP.ordinal(), ApplicationSettings$APPLICATION.MOBILE_APP)

    };

    /**
     * Returns all settings.
     */
    public static Setting[] getSettings() {
        // Returns the shared array itself, so a caller writing into it changes the settings table
        // for everyone.
        return settings;
    }


}
