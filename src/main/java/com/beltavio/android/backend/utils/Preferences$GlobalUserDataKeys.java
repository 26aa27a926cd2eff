package com.beltavio.android.backend.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Keys for globally stored user data; each constant carries the string actually used as the
 * storage key.
 */
public enum Preferences$GlobalUserDataKeys {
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
    Preferences$GlobalUserDataKeys(String key){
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
