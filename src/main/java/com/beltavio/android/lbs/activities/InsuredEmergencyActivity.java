/*
 * Emergency screen variant that swaps in an insurer's numbers and, in insurance-data mode, builds
 * the SMS from the stored policy fields and the position. onStart copies the non-blank fields set
 * by a subclass over the base screen's telephoneNumber, smsNumber and lineSeparator, reloads the
 * policy data and only then runs the base onStart. buildSmsText joins the fields with the
 * separator, and policyValue replaces separators inside stored values. A tap on the emergency data
 * table opens the policy screen when one is set.
 */
package com.beltavio.android.lbs.activities;

import android.content.Intent;
import android.view.View;

import com.beltavio.android.lbs.ViewIds;

/**
 * Emergency screen of an insurer: calls and texts the insurer's emergency numbers, sends the
 * policy data with the position and links to the policy screen.
 *
 * Subclasses set the fields below in onCreate, after super.onCreate; they are applied in onStart.
 */
public abstract class InsuredEmergencyActivity extends Emergency
{
	/** SMS with the plain emergency text of the base screen */
	public static final int SMS_SEND_MODE_PLAIN = 0;
	/** SMS with the insurer prefix, the policy data and the position, joined by the data separator */
	public static final int SMS_SEND_MODE_INSURANCE_DATA = 1;

	/** the insurer's emergency telephone number */
	protected String emergencyTelephoneNumber = null;
	/** the insurer's emergency SMS number */
	protected String emergencySmsNumber = null;
	/** id that starts every SMS to the insurer */
	protected String emergencySmsPrefixId = "";
	/** separator between the data fields of the SMS */
	protected String emergencySmsDataSeparator = null;
	/** one of the SMS_SEND_MODE values */
	protected int smsSendMode = SMS_SEND_MODE_PLAIN;
	/** the policy screen opened from the emergency data */
	protected Class<? extends InsurancePolicy> policyActivityClass = null;

	/** read access to the stored policy data */
	protected InsurancePolicy.InsurancePolicyAccess policyData = null;

	@Override
	protected void onStart()
	{
		// Blank or null values keep the base screen's number, so a subclass may leave either field
		// unset.
		if (emergencyTelephoneNumber != null && !emergencyTelephoneNumber.trim().isEmpty()) {
			telephoneNumber = emergencyTelephoneNumber;
		}
		if (emergencySmsNumber != null && !emergencySmsNumber.trim().isEmpty()) {
			smsNumber = emergencySmsNumber;
		}
		// The separator is swapped only in insurance-data mode; plain mode keeps the base
		// separator even when one is set.
		if (smsSendMode == SMS_SEND_MODE_INSURANCE_DATA && emergencySmsDataSeparator != null
				&& !emergencySmsDataSeparator.isEmpty()) {
			lineSeparator = emergencySmsDataSeparator;
		}
		// read again each time, the policy screen may have changed the data
		policyData = new InsurancePolicy.InsurancePolicyAccess();
		// Runs last, so the base onStart sees the insurer values.
		super.onStart();
	}

	@Override
	protected void initViews()
	{
		super.initViews();
		// This local variable shadows the policyData field; it holds the table view, not the
		// policy data.
		View policyData = findViewById(ViewIds.emergencyDataTable);
		if (policyData != null && policyActivityClass != null) {
			policyData.setClickable(true);
			policyData.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showPolicy();
				}
			});
		}
	}

	/**
	 * Opens the policy screen of this insurer.
	 */
	public void showPolicy()
	{
		if (policyActivityClass != null) {
			startActivity(new Intent(this, policyActivityClass));
		}
	}

	@Override
	public String buildSmsText(int trimToCharacters)
	{
		if (smsSendMode != SMS_SEND_MODE_INSURANCE_DATA) {
			return super.buildSmsText(trimToCharacters);
		}
		String separator = lineSeparator;
		// Example: with prefix "P", separator "#", policy number "N", names "G" and "S", telephone
		// "T" and no position or notes, the text is P#N#G S#T.
		String smsText = emergencySmsPrefixId != null ? emergencySmsPrefixId : "";
		smsText += separator + policyValue(InsurancePolicy.InsurancePolicyAccess.InsuranceDataTag.INSURANCE_POLICY_NUMBER);
		smsText += separator + policyValue(InsurancePolicy.InsurancePolicyAccess.InsuranceDataTag.INSURANCE_USER_GIVEN_NAME)
				+ " " + policyValue(InsurancePolicy.InsurancePolicyAccess.InsuranceDataTag.INSURANCE_USER_SURNAME);
		smsText += separator + policyValue(InsurancePolicy.InsurancePolicyAccess.InsuranceDataTag.INSURANCE_USER_TELEPHONE_NUMBER);
		String locationText = buildLocationText();
		// An empty location text adds no field, so no empty field appears.
		if (!locationText.isEmpty()) {
			smsText += separator + locationText;
		}
		String notes = policyValue(InsurancePolicy.InsurancePolicyAccess.InsuranceDataTag.USER_NOTES);
		if (!notes.trim().isEmpty()) {
			smsText += separator + notes;
		}
		if (trimToCharacters > 0) {
			// Trimming is applied only for a positive limit; zero or less returns the full text.
			smsText = trimToLength(trimToCharacters, smsText, separator);
		}
		return smsText;
	}

	/**
	 * The stored value of a policy field; separators in it are replaced, so that user text does
	 * not split the data fields.
	 */
	private String policyValue(InsurancePolicy.InsurancePolicyAccess.InsuranceDataTag tag)
	{
		// When no policy data is loaded, null is passed to replaceSeparators.
		String value = policyData != null ? policyData.get(tag.tagKeyString) : null;
		return replaceSeparators(value, lineSeparator, listSeparator);
	}
}
