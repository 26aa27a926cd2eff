package com.beltavio.android.lbs.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import at.ixdavan.bauinf.utils.ConfigRegistry;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.lbs.ResourceIds;
import com.beltavio.android.lbs.ViewIds;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.GregorianCalendar;

/** The policy screen shows the stored policy data and warns when the insurance has run out. */
@RunWith(RobolectricTestRunner.class)
public class InsurancePolicyTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void showsStoredPolicyAndWarnsAfterItsLastDay() {
        AppHelper.setup(Robolectric.buildActivity(Activity.class).setup().get(), "BELTAVIO", "BELTAVIO", "", "0", "0", "0", "0");
        ConfigRegistry.getConfig("General").setProperty("data_store_dir", tmp.getRoot().getAbsolutePath());
        InsurancePolicy.InsurancePolicyAccess policy = new InsurancePolicy.InsurancePolicyAccess();
        Calendar day = new GregorianCalendar();
        day.add(Calendar.DAY_OF_YEAR, -30);
        policy.put(InsurancePolicy.InsurancePolicyAccess.InsuranceDataTag.VALID_FROM_DATE.tagKeyString, policy.formatDate(day));
        day.add(Calendar.DAY_OF_YEAR, 29);
        policy.put(InsurancePolicy.InsurancePolicyAccess.InsuranceDataTag.VALID_TO_DATE.tagKeyString, policy.formatDate(day));
        policy.put(InsurancePolicy.InsurancePolicyAccess.InsuranceDataTag.INSURANCE_POLICY_NUMBER.tagKeyString, "P-77");

        InsurancePolicyErvAt screen = Robolectric.buildActivity(InsurancePolicyErvAt.class).setup().get();

        assertEquals("P-77", ((TextView) screen.findViewById(ViewIds.insurancePolicyNumber)).getText().toString());
        TextView note = (TextView) screen.findViewById(ViewIds.insuranceValidityNote);
        assertEquals(View.VISIBLE, note.getVisibility());
        assertEquals(AppHelper.getStringRes(ResourceIds.insurance_currently_not_valid), note.getText().toString());
    }
}
