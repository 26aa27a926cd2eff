/*
 * Holds integer resource ids as compile-time constants. The 14 fields take every value from
 * 2131623936 through 2131623949 once, and ua_iam_animation_duration, the lowest, is declared last.
 */
package com.beltavio.android.lbs;

public final class IntegerRes {
    public static final int google_play_services_version = 2131623940;
    public static final int status_bar_notification_info_maxnum = 2131623941;
    public static final int abc_config_activityDefaultDur = 2131623937;
    public static final int abc_config_activityShortDur = 2131623938;

    public static final int cancel_button_image_alpha = 2131623939;
    /**
     * The six table_ ids are consecutive, 2131623942 to 2131623947. They hold only ids, so no
     * column weight is summed or checked in this class.
     */
    public static final int table_all_columns_sum_weight = 2131623942;
    public static final int table_double_data_column_1_weight = 2131623943;
    public static final int table_double_data_column_2_weight = 2131623944;
    public static final int table_label_column_weight = 2131623945;
    public static final int table_label_data_divider_column_weight = 2131623946;
    public static final int table_single_data_column_weight = 2131623947;

    public static final int urbanAirshipPushDevelopmentLogLevel = 2131623948;
    public static final int urbanAirshipPushProductionLogLevel = 2131623949;
    public static final int ua_iam_animation_duration = 2131623936;
}
