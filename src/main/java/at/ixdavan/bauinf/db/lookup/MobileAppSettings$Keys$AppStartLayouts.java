package at.ixdavan.bauinf.db.lookup;

/**
 * Start layouts; their ordinal is what the APP_START_LAYOUT setting stores, so keep the
 * declaration order stable.
 */
public enum MobileAppSettings$Keys$AppStartLayouts {
    SHOW_POI_INFO_ONLY_ON_STARTUP,
    SHOW_MAP_ONLY_ON_STARTUP,
    SHOW_MAP_AND_POI_INFO_ON_STARTUP
}
