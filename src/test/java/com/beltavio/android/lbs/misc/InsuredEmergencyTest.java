/*
 * A single Robolectric test that follows the insurer's flow end to end. Clicking the data table on
 * InsuredEmergencyErvCh starts InsurancePolicyErvCh. Values typed into its field dialogs are
 * written to insuranceData.xml in a temporary folder, and are then read back both from the raw
 * file and through a new InsurancePolicyAccess. The emergency screen is then resumed and fed a
 * location fix, and confirming the call sends the insurer's semicolon-separated SMS and starts a
 * call to the insurer's number. touch and type work only on the most recent AlertDialog, so the
 * order of calls decides which field receives each value.
 */
package com.beltavio.android.lbs.misc;

import static com.beltavio.android.lbs.ScreenTest.idle;
import static com.beltavio.android.lbs.misc.EmergencyTest.press;
import static com.beltavio.android.lbs.misc.EmergencyTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.widget.EditText;

import at.ixdavan.bauinf.utils.ConfigRegistry;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.lbs.ResourceIds;
import com.beltavio.android.lbs.ViewIds;
import com.beltavio.android.lbs.activities.InsurancePolicy.InsurancePolicyAccess;
import com.beltavio.android.lbs.activities.InsurancePolicy.InsurancePolicyAccess.InsuranceDataTag;
import com.beltavio.android.lbs.activities.InsurancePolicyErvCh;
import com.beltavio.android.lbs.activities.InsuredEmergencyErvCh;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The insurer's emergency screen opens its policy screen; the data entered there goes into
 * insuranceData.xml, is read back, and the insurer's SMS carries it with the position.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GeocoderOfTest.class, SmsManagerOfTest.class})
public class InsuredEmergencyTest {

    // A fresh directory for each test, used as the data store so insuranceData.xml never carries
    // over between runs.
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void enteredPolicyIsStoredAndSentToTheInsurer() throws Exception {
        SmsManagerOfTest.reset();
        AppHelper.setup(Robolectric.buildActivity(Activity.class).setup().get(), "BELTAVIO", "BELTAVIO", "", "0", "0", "0", "0");
        // Points the General data_store_dir at the temporary folder; this must happen before the
        // policy screen saves, because the file is read from that folder later.
        ConfigRegistry.getConfig("General").setProperty("data_store_dir", tmp.getRoot().getAbsolutePath());
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);

        // The controller is kept so the same emergency instance can be paused and stopped, and
        // later started and resumed, after the policy was stored.
        ActivityController<InsuredEmergencyErvCh> emergencyScreen =
                Robolectric.buildActivity(InsuredEmergencyErvCh.class, new Intent(app, InsuredEmergencyErvCh.class)).setup();
        InsuredEmergencyErvCh emergency = emergencyScreen.get();
        emergency.findViewById(ViewIds.emergencyDataTable).performClick();
        Intent policyIntent = shadowOf(emergency).getNextStartedActivity();
        assertEquals(InsurancePolicyErvCh.class.getName(), policyIntent.getComponent().getClassName());
        // Takes the emergency screen into the background while the policy screen is in front, as
        // happens when one activity starts another.
        emergencyScreen.pause().stop();

        // Built from the intent the emergency screen actually started, not from a new one.
        InsurancePolicyErvCh policy = Robolectric.buildActivity(InsurancePolicyErvCh.class, policyIntent).setup().get();
        touch(policy, ViewIds.insurancePolicyUserGivenName);
        type("Anna");
        // The dialog's next button moves on to the next field's dialog, so the following type goes
        // into the surname field.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(ViewIds.nextButton).performClick();
        idle();
        type("Muster"); // the next field's dialog: the surname
        press(DialogInterface.BUTTON_POSITIVE);
        touch(policy, ViewIds.insurancePolicyNumber);
        // Typed with leading and trailing spaces; the screen and the file both expect the trimmed
        // "CH-55".
        type(" CH-55 ");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("CH-55", text(policy, ViewIds.insurancePolicyNumber));
        assertEquals("Muster", text(policy, ViewIds.insurancePolicyUserSurname));

        String xml = new String(Files.readAllBytes(new File(tmp.getRoot(), "insuranceData.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains(">CH-55</"));
        // A new InsurancePolicyAccess, separate from the screen's, so the values come from the
        // stored data.
        InsurancePolicyAccess stored = new InsurancePolicyAccess();
        assertEquals("Anna", stored.get(InsuranceDataTag.INSURANCE_USER_GIVEN_NAME.tagKeyString));
        assertEquals("CH-55", stored.get(InsuranceDataTag.INSURANCE_POLICY_NUMBER.tagKeyString));

        emergencyScreen.start().resume();
        Location fix = new Location("fused");
        fix.setLatitude(46.9480);
        fix.setLongitude(7.4474);
        // No accuracy is set, and the latitude 46.9480 appears in the SMS as "46.948" because the
        // trailing zero is dropped when the double is printed.
        fix.setTime(System.currentTimeMillis());
        emergency.onLocationChanged(fix);
        emergency.findViewById(ViewIds.emergencyCallButton).performClick();
        press(DialogInterface.BUTTON_POSITIVE);

        org.robolectric.shadows.ShadowSmsManager.TextMultipartParams sms =
                shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals(AppHelper.getStringRes(ResourceIds.insurance_emergency_sms_number), sms.getDestinationAddress());
        String text = String.join("", sms.getParts());
        // Fields are separated by semicolons: prefix, policy number, given name and surname joined
        // by a space, an empty field, then the position text.
        assertTrue(text, text.startsWith(AppHelper.getStringRes(ResourceIds.insurance_emergency_sms_prefix_id) + ";CH-55;Anna Muster;;My Position @"));
        assertTrue(text, text.contains(";Lat [deg]: 46.948;"));
        Intent call = shadowOf(emergency).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + AppHelper.getStringRes(ResourceIds.insurance_emergency_telephone_number), call.getDataString());
    }

    private static void touch(Activity screen, int id) {
        long now = SystemClock.uptimeMillis();
        // Dispatches only an ACTION_UP at the view's origin, with the same down and event time,
        // and then idles so the field's input dialog is showing.
        screen.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
    }

    // Only sets the text of the latest dialog's inputText; nothing is confirmed until the caller
    // presses a button.
    private static void type(String text) {
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(ViewIds.inputText)).setText(text);
    }
}
