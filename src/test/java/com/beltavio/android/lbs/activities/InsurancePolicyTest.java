/*
 * Stores an insurance policy whose validity ended yesterday, then opens the policy screen. It
 * checks that the screen shows the stored policy number and a visible not-valid note. The store
 * writes an XML file below external storage, so AppHelper must be set up before the first put.
 */
package com.beltavio.android.lbs.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.lbs.ResourceIds;
import com.beltavio.android.lbs.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;

/** The policy screen shows the stored policy data and warns when the insurance has run out. */
@RunWith(RobolectricTestRunner.class)
public class InsurancePolicyTest {

    @Test
    public void showsStoredPolicyAndWarnsAfterItsLastDay() {
        // The policy store and getStringRes both depend on this setup, done on a throwaway
        // activity; it decides the folder the data file is written to.
        AppHelper.setup(Robolectric.buildActivity(Activity.class).setup().get(), "BELTAVIO", "BELTAVIO", "", "0", "0", "0", "0");
        InsurancePolicy.InsurancePolicyAccess policy = new InsurancePolicy.InsurancePolicyAccess();
        Calendar day = new GregorianCalendar();
        // Starts 30 days back. Adding 29 moves the end date to yesterday (−30 + 29 = −1), so today
        // is the first day after the last valid one.
        day.add(Calendar.DAY_OF_YEAR, -30);
        policy.put(InsurancePolicy.InsurancePolicyAccess.InsuranceDataTag.VALID_FROM_DATE.tagKeyString, policy.formatDate(day));
        day.add(Calendar.DAY_OF_YEAR, 29);
        policy.put(InsurancePolicy.InsurancePolicyAccess.InsuranceDataTag.VALID_TO_DATE.tagKeyString, policy.formatDate(day));
        policy.put(InsurancePolicy.InsurancePolicyAccess.InsuranceDataTag.INSURANCE_POLICY_NUMBER.tagKeyString, "P-77");
        // stored under the app's folder (BELTAVIO), not the working directory
        assertTrue(new File(Environment.getExternalStorageDirectory(), "BELTAVIO/Userdata/insuranceData.xml").exists());

        // The screen reads the file written above when it is created, so every put must come
        // before this.
        InsurancePolicyErvAt screen = Robolectric.buildActivity(InsurancePolicyErvAt.class).setup().get();

        assertEquals("P-77", ((TextView) screen.findViewById(ViewIds.insurancePolicyNumber)).getText().toString());
        TextView note = (TextView) screen.findViewById(ViewIds.insuranceValidityNote);
        // VISIBLE with the not-valid text proves that yesterday's end date is treated as past and
        // not as still valid.
        assertEquals(View.VISIBLE, note.getVisibility());
        assertEquals(AppHelper.getStringRes(ResourceIds.insurance_currently_not_valid), note.getText().toString());
    }
}
