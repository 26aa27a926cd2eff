package com.beltavio.android.lbs.activities;

import com.beltavio.android.backend.utils.Preferences$GlobalUserDataKeys;

/**
 * One constant per form field; the order here is the element order written to the data file.
 */
public enum InsurancePolicy$InsurancePolicyAccess$InsuranceDataTag {
	//id of field, corresponding global key
	INSURANCE_USER_GIVEN_NAME("user_given_name", 
			Preferences$GlobalUserDataKeys.INSURANCE_FORENAME.key),
	INSURANCE_USER_SURNAME("user_surname",
			Preferences$GlobalUserDataKeys.INSURANCE_SURNAME.key),
	INSURANCE_USER_COMPANY("user_company",
			Preferences$GlobalUserDataKeys.INSURANCE_COMPANY.key),
	/**
	 * Birthday and notes have no preference key and are kept only in the local XML file.
	 */
	INSURANCE_USER_BIRTHDAY("user_birthday",
			null),	
	INSURANCE_USER_TELEPHONE_NUMBER("user_telephone_number",
			Preferences$GlobalUserDataKeys.INSURANCE_PHONE_NUMBER.key),
	INSURANCE_USER_MAIL_ADDRESS("user_mail_address",
			Preferences$GlobalUserDataKeys.INSURANCE_EMAIL_ADDRESS.key),	
	INSURANCE_USER_TRIP_START_DATE("user_trip_start_date",
			Preferences$GlobalUserDataKeys.INSURANCE_TRIP_START.key),
	INSURANCE_USER_TRIP_END_DATE("user_trip_end_date",
			Preferences$GlobalUserDataKeys.INSURANCE_TRIP_END.key),	
	INSURANCE_POLICY_NUMBER("insurance_number",
			Preferences$GlobalUserDataKeys.INSURANCE_POLICY_NUMBER.key),	
	VALID_FROM_DATE("valid_from_date",
			Preferences$GlobalUserDataKeys.INSURANCE_VALID_FROM.key),
	VALID_TO_DATE("valid_to_date",
			Preferences$GlobalUserDataKeys.INSURANCE_VALID_TO.key),
	
	USER_NOTES("user_notes",
			null)
	;
	
	/**
	 * Key this data is stored under inside an xml-document
	 */
	public final String tagKeyString;
	/**
	 * Key this data is stored under inside the appPreferences
	 */
	public final String globalUserDataKeyString;
	
	/**
	 * Constructor
	 * @param tagKeyString key inside the xml-document
	 * @param userDataKeyString key inside the appPreferences, may be null
	 */
	private InsurancePolicy$InsurancePolicyAccess$InsuranceDataTag(
			String tagKeyString, String userDataKeyString) {
		// tagKeyString must be unique: loading matches XML element names against it and stops at
		// the first match.
		this.tagKeyString = tagKeyString;
		this.globalUserDataKeyString = userDataKeyString;
	}
}
