package at.ixdavan.bauinf.db.lookup;

/**
 * Setting keys; toString() yields the display name, and that string is what MobileAppSettings
 * passes as each setting's key.
 */
public enum MobileAppSettings$Keys {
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


    /**
     * Unused by the listed constants; at this point keyName still holds its initializer, so
     * toString() returns an empty string here.
     */
    MobileAppSettings$Keys() {
        keyName = this.toString();
    }

    MobileAppSettings$Keys(String keyName) {
        this.keyName = keyName;
    }


    /**
     * Field initializers run before the constructor body, so the constructor's assignment is the
     * value that stays.
     */
    private String keyName = "";

    /**
     * Returns the display name rather than the constant name, so renaming a label changes the key
     * used by the settings table.
     */
    @Override
    public String toString() {
        return keyName;
    }
}
