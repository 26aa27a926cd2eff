/*
 * Holds six resource id constants in two runs, 2130903040 to 2130903042 and 2130903050 to
 * 2130903052, declared out of value order.
 */
package com.beltavio.android.lbs;

public final class MipmapRes {
    public static final int app_icon_beltavio_96_xhdpi = 2130903041;
    public static final int app_icon_beltavio = 2130903040;

    public static final int spot_app_icon = 2130903050;
    public static final int spot_app_icon_passion = 2130903052;
    public static final int spot_app_icon_beltavio = 2130903051;

    public static final int app_icon_ezm_white = 2130903042;
}
