package com.beltavio.android.backend.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Holds the preference key sets as nested types.
 */
public class Preferences {

    /**
     * Holds the definition of all keys used in user-specific preferences
     *
     */
    public enum Keys {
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

    /**
     * Keys for globally stored user data; each constant carries the string actually used as the
     * storage key.
     */
    public enum GlobalUserDataKeys {
        INSURANCE_FORENAME("InsuranceForename"),
        INSURANCE_SURNAME("InsuranceSurname"),
        INSURANCE_POLICY_NUMBER("InsurancePolicyNumber"),
        INSURANCE_PHONE_NUMBER("InsurancePhoneNumber"),
        INSURANCE_VALID_FROM("InsuranceValidFrom"),
        INSURANCE_VALID_TO("InsuranceValidTo"),
        INSURANCE_DATE_OF_BIRTH("InsuranceDateOfBirth"),
        INSURANCE_TRIP_START("InsuranceTripStart"),
        INSURANCE_TRIP_END("InsuranceTripEnd"),
        INSURANCE_EMAIL_ADDRESS("InsuranceEmailAddress"),
        INSURANCE_COMPANY("InsuranceCompany"),

        AN_ENTERED_EMAIL_ADDRESS("AnEnteredEmailAddress");
        final public String key;

        /**
         * The key string is what gets persisted, so renaming a constant is harmless but changing its
         * string orphans stored values.
         */
        GlobalUserDataKeys(String key){
            this.key = key;
        }

        @Override
        public String toString(){
            return key;
        }

        /** Formatter (UTC) used to convert between stored date strings and dates. */
        private static final SimpleDateFormat globalDateFormat;
        static {
            // Date with an offset, e.g. "2020-03-01+01:00"; the formatter is shared and
            // SimpleDateFormat is not thread-safe.
            globalDateFormat = new SimpleDateFormat("yyyy-MM-ddZZZZZ");
            globalDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        /**
         * Returns null for null input or unparseable text; the parse error is only printed.
         */
        public static Date parseDate(String dateString){
            Date date = null;
            if (dateString != null) {
                try {
                    date = globalDateFormat.parse(dateString);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            return date;
        }

        /**
         * Null date gives null, mirroring parseDate.
         */
        public static String formatDate(Date date){
            if (date != null)
                return globalDateFormat.format(date);
            return null;
        }

    }
}
