/*
 * Shows the insurance policy screen for this variant, with more personal and trip fields plus a
 * terms of use entry. onCreate installs the layout, and each onStart reloads the policy data
 * through dataAccess and then calls setupLogo. setupLogo binds eleven title and value pairs to
 * data tags via bindInsuranceField, collecting the returned views in a new focusableViews list. It
 * then marks an invalid policy in red. It shows the buy link only when its resource is set, and
 * shows a terms button that opens AppTermsOfUseActivity only when a terms filename resource is
 * set.
 */
package com.beltavio.android.lbs.activities;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.beltavio.android.backend.AppTermsOfUseActivity;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.lbs.ColorRes;
import com.beltavio.android.lbs.Layouts;
import com.beltavio.android.lbs.ResourceIds;
import com.beltavio.android.lbs.ViewIds;

import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * This class extends the generic InsurancePolicy class and provides
 * functionality for using additional views for the insurance policy.
 */
public class InsurancePolicyErvCh extends InsurancePolicy
{
	/** The LOG_TAG for logging. */
	@SuppressWarnings("unused")
	private final String tag = getClass().getSimpleName();


	/***************************************************************************
	 * LIFECYCLE
	 **************************************************************************/

	/**
	 * Called when the activity is starting. Here, we set the content view
	 * to the appropriate layout.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout must be set before onStart runs setupLogo, which looks up every id, including
		// termsOfUse, from this layout; a missing id gives null, and the later view calls would
		// fail.
		setContentView(Layouts.insurance_policy_erv_ch);
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		// Data is loaded first so that the validity check and field binding in setupLogo see the
		// file contents read during this start; this repeats after every stop, keeping the screen
		// current.
		dataAccess.loadFromFile();
		setupLogo();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}


	/***************************************************************************
	 * LOGO
	 **************************************************************************/

	/**
	 * Setup the logo and fill in the insurance policy views.
	 */
	@Override
	protected void setupLogo()
	{
		super.setupLogo();
		
		// Rebuilding the list on each call keeps repeated starts from doubling the eleven bound
		// entries.
		focusableViews = new ArrayList<View>();
		
		focusableViews.add(bindInsuranceField((TextView) findViewById(ViewIds.insurancePolicyUserGivenNameTitle),
				(TextView) findViewById(ViewIds.insurancePolicyUserGivenName),
				InsurancePolicyAccess.InsuranceDataTag.INSURANCE_USER_GIVEN_NAME));
		
		focusableViews.add(bindInsuranceField((TextView) findViewById(ViewIds.insurancePolicyUserSurnameTitle),
				(TextView) findViewById(ViewIds.insurancePolicyUserSurname),
				InsurancePolicyAccess.InsuranceDataTag.INSURANCE_USER_SURNAME));
		
		// Company, birthday, mail address and the two trip dates add to the fields shared with the
		// other policy screen, so this layout must define both the title and value ids for each of
		// them.
		focusableViews.add(bindInsuranceField((TextView) findViewById(ViewIds.insurancePolicyUserCompanyTitle),
				(TextView) findViewById(ViewIds.insurancePolicyUserCompany),
				InsurancePolicyAccess.InsuranceDataTag.INSURANCE_USER_COMPANY));
		
		focusableViews.add(bindInsuranceField((TextView) findViewById(ViewIds.insurancePolicyUserBirthdayTitle),
				(TextView) findViewById(ViewIds.insurancePolicyUserBirthday),
				InsurancePolicyAccess.InsuranceDataTag.INSURANCE_USER_BIRTHDAY));
		
		focusableViews.add(bindInsuranceField((TextView) findViewById(ViewIds.insurancePolicyUserTelephoneNumberTitle),
				(TextView) findViewById(ViewIds.insurancePolicyUserTelephoneNumber),
				InsurancePolicyAccess.InsuranceDataTag.INSURANCE_USER_TELEPHONE_NUMBER));
		
		focusableViews.add(bindInsuranceField((TextView) findViewById(ViewIds.insurancePolicyUserMailAddressTitle),
				(TextView) findViewById(ViewIds.insurancePolicyUserMailAddress),
				InsurancePolicyAccess.InsuranceDataTag.INSURANCE_USER_MAIL_ADDRESS));
		
		focusableViews.add(bindInsuranceField((TextView) findViewById(ViewIds.insurancePolicyTravelStartDateTitle),
				(TextView) findViewById(ViewIds.insurancePolicyTravelStartDate),
				InsurancePolicyAccess.InsuranceDataTag.INSURANCE_USER_TRIP_START_DATE));
		
		focusableViews.add(bindInsuranceField((TextView) findViewById(ViewIds.insurancePolicyTravelEndDateTitle),
				(TextView) findViewById(ViewIds.insurancePolicyTravelEndDate),
				InsurancePolicyAccess.InsuranceDataTag.INSURANCE_USER_TRIP_END_DATE));
		
		focusableViews.add(bindInsuranceField((TextView) findViewById(ViewIds.insurancePolicyNumberTitle),
				(TextView) findViewById(ViewIds.insurancePolicyNumber),
				InsurancePolicyAccess.InsuranceDataTag.INSURANCE_POLICY_NUMBER));
		
		focusableViews.add(bindInsuranceField((TextView) findViewById(ViewIds.insurancePolicyStartDateTitle),
				(TextView) findViewById(ViewIds.insurancePolicyStartDate),
				InsurancePolicyAccess.InsuranceDataTag.VALID_FROM_DATE));
		
		focusableViews.add(bindInsuranceField((TextView) findViewById(ViewIds.insurancePolicyEndDateTitle),
				(TextView) findViewById(ViewIds.insurancePolicyEndDate),
				InsurancePolicyAccess.InsuranceDataTag.VALID_TO_DATE));
		
		// Check insurance validity and update the validity note
		TextView validityNote = (TextView) findViewById(ViewIds.insuranceValidityNote);
		// Uses the current time. An invalid policy gets red warning text, while a valid one hides
		// the note with INVISIBLE, which keeps its layout space so nearby views stay in place.
		if (!dataAccess.isWithinValidity(new GregorianCalendar())) {
			validityNote.setTextColor(AppHelper.getColorRes(ColorRes.red));
			validityNote.setText(AppHelper.getStringRes(ResourceIds.insurance_currently_not_valid));
			validityNote.setVisibility(View.VISIBLE);
		} else {
			validityNote.setVisibility(View.INVISIBLE);
		}
		
		// Buy insurance button
		View buyInsuranceView = findViewById(ViewIds.buyInsurance);
		String weblink = AppHelper.getStringRes(ResourceIds.insurance_buy_weblink);
		// A null or empty link resource removes the buy view with GONE. Otherwise,
		// LinkMovementMethod makes the links in the link TextView react to taps.
		if (weblink == null || weblink.isEmpty())
		{
			buyInsuranceView.setVisibility(View.GONE);
		}
		else
		{
			buyInsuranceView.setVisibility(View.VISIBLE);
			((TextView)findViewById(ViewIds.insurance_buy_weblink)).setMovementMethod(LinkMovementMethod.getInstance());
		}

		// Terms of use button, shown only if a terms file is configured.
		View termsView = findViewById(ViewIds.termsOfUse);
		final String termsFilename = AppHelper.getStringRes(ResourceIds.app_terms_of_use_asset_filename);
		// Both values are final so the anonymous listener below can capture them. The filename is
		// passed under the same extra key the splash screen uses when it opens
		// AppTermsOfUseActivity.
		final boolean hasTermsFilename = (termsFilename != null && !termsFilename.isEmpty());
		if (hasTermsFilename) {
			// setOnClickListener replaces any listener set by an earlier onStart, so repeated
			// starts do not stack handlers on the terms view.
			termsView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
	
					if (hasTermsFilename) {
						android.content.Intent intent = new android.content.Intent(AppHelper.getContext(), AppTermsOfUseActivity.class);
						intent.putExtra("terms_asset_filename_intent_extra_key", termsFilename);
						startActivity(intent);
					}
				}
			});
			termsView.setVisibility(View.VISIBLE);
		} else {
			// Without a configured terms file, the entry is removed with GONE and gets no
			// listener, so it takes no space and cannot be tapped.
			termsView.setVisibility(View.GONE);
		}
	}
}
