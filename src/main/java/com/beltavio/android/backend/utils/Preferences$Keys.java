package com.beltavio.android.backend.utils;

/**
 * Holds the definition of all keys used in user-specific preferences
 *
 */
public enum Preferences$Keys {
    /** The name of the last used database. */
    LAST_USED_DATABASE_NAME,
    /**
     * Indicates whether to show a suggested route on all floors (if true),
     * or just the floor the user's current location is on. Corresponding values:
     * true for 'show route on all floors', false for 'only show route on floor with user location'
     */
    SHOW_ROUTE_ON_ALL_FLOORS,
    /**
     * The ip address of the position receiver
     */
    POSITION_RECEIVER_IP,
    /**
     * Remember name of the sensor last started
     */
    STARTED_SENSOR_NAME,
    /**
     * Flag whether the user should be asked to synchronize high-resolution images
     */
    ASK_FOR_HIGH_RES_IMAGE_SYNC_ONLY_AT_STARTUP,
    /** Indicates if the high-resolution image sync was active when pausing the activity
     * (depending on the value of {@link #HIGH_RES_IMAGE_SYNC_WAS_WIFI_WHEN_STARTED}, this
     * could be wlan only) */
    HIGH_RES_IMAGE_SYNC_WAS_RUNNING_AT_PAUSE,
    /** Conditionally available - if HIGH_RES_IMAGE_SYNC_WAS_RUNNING_AT_PAUSE is set, keeps track
     * of whether the sync-of-only-high-res-images was restricted to wlan-only at the time it was
     * paused.
     */
    HIGH_RES_IMAGE_SYNC_WAS_WIFI_WHEN_STARTED,
    /**
     * Allows fixing the screen orientation to portrait mode
     */
    FIXED_PORTRAIT_SCREEN_ORIENTATION,
    /**
    * Specifies login to use when communicating with the backend
     */
    SERVER_LOGIN,
    /**
     * Specifies password to use when communicating with the backend
     */
    SERVER_PASSWORD,
    /**
     * records if the terms of use have been accepted by user
     */
    TERMS_OF_USE_ACCEPTED_BY_USER,
}
