package com.beltavio.android.lbs.activities;

import android.os.Bundle;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.lbs.Layouts;
import com.beltavio.android.lbs.ResourceIds;

/**
 * Insurance emergency activity which links to the InsurancePolicyErvAt policy screen.
 */
public class InsuredEmergencyErvAt extends InsuredEmergencyActivity
{
	/***************************************************************************
	 * LIFECYCLE
	 **************************************************************************/

	/**
	 * Called when the activity is starting. Here, we set the content view
	 * and the emergency contact data.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// setContentView comes after super.onCreate, and the fields below are assigned after that
		// call, so the base onCreate cannot read them.
		setContentView(Layouts.insured_emergency);

		emergencyTelephoneNumber = AppHelper.getStringRes(ResourceIds.insurance_emergency_telephone_number);
		emergencySmsNumber = AppHelper.getStringRes(ResourceIds.insurance_emergency_sms_number);
		emergencySmsPrefixId = AppHelper.getStringRes(ResourceIds.insurance_emergency_sms_prefix_id);
		emergencySmsDataSeparator = AppHelper.getStringRes(ResourceIds.insurance_emergency_sms_data_separator);
		// Send mode 1 is interpreted by InsuredEmergencyActivity.
		smsSendMode = 1;

		// The policy screen opened from here is the matching At variant.
		policyActivityClass = InsurancePolicyErvAt.class;
	}
}
