/*
 * Robolectric tests for the Emergency activity as an Intent starts it, checking what it shows and
 * what it sends or starts. device() resets the SMS and geocoder shadows, whose state is static. It
 * then gives AppHelper a context, grants location, call and SMS permissions, turns on GPS and SMS
 * support, and queues one two-line address as the geocoder's answer. Each test sets the SIM state
 * before it builds the screen, then works through its buttons and dialogs with press, which idles
 * the main looper around every click.
 */
package com.beltavio.android.lbs.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.lbs.ResourceIds;
import com.beltavio.android.lbs.ScreenTest;
import com.beltavio.android.lbs.ViewIds;
import com.beltavio.android.lbs.activities.Emergency;

import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.annotation.Config;

/**
 * The emergency screen as the manifest starts it: the fused location provider reports a fix, the
 * geocoder its address, and the call button calls the emergency number after the SMS with the
 * position went to the SMS number.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GeocoderOfTest.class, SmsManagerOfTest.class})
public class EmergencyTest extends ScreenTest {

    // The screen is built on this same application, so the permissions, providers and features set
    // on its shadows here are the ones it sees.
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void device() {
        // Without this, a message sent in an earlier test could show up as the last sent one here.
        SmsManagerOfTest.reset();
        // A plain Activity is built only to give AppHelper a context; the tests read string
        // resources through AppHelper.
        AppHelper.setup(Robolectric.buildActivity(Activity.class).setup().get(), "BELTAVIO", "BELTAVIO", "", "0", "0", "0", "0");
        // These are granted up front so the screen never asks for them;
        // declinedSmsPermissionLeavesTheCallOnly takes SEND_SMS back.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE,
                Manifest.permission.SEND_SMS);
        // With GPS off the screen shows its GPS-off dialog, which the second test triggers on
        // purpose.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        Address address = new Address(Locale.GERMANY);
        address.setAddressLine(0, "Herrengasse 16");
        address.setAddressLine(1, "8010 Graz");
        // The geocoder returns this one address, and its second line is what the tests wait for to
        // know the lookup has finished.
        GeocoderOfTest.answer.clear();
        GeocoderOfTest.answer.add(address);
    }

    @Test
    public void positionAndAddressAreShownAndSentBeforeTheCall() throws Exception {
        simState(TelephonyManager.SIM_STATE_READY);
        Emergency screen = Robolectric.buildActivity(Emergency.class, new Intent(app, Emergency.class)).setup().get();
        Location fix = new Location("fused");
        fix.setLatitude(47.0707);
        fix.setLongitude(15.4395);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        // The fix is handed to the listener directly, as the fused provider would do.
        screen.onLocationChanged(fix);
        // The address shows asynchronously, so the test polls for it; the checks that follow
        // assume the screen has been filled in.
        await("the address", () -> "8010 Graz".equals(text(screen, ViewIds.addressTextLine2)));
        assertEquals("47.0707º", text(screen, ViewIds.latitude));
        assertEquals("Herrengasse 16", text(screen, ViewIds.addressTextLine1));

        screen.findViewById(ViewIds.emergencyCallButton).performClick();
        // Confirming the dialog sends the SMS first and then starts the call.
        press(DialogInterface.BUTTON_POSITIVE);

        String number = AppHelper.getStringRes(ResourceIds.default_emergency_sms_number);
        // The shadow stores the message as parts, so they are joined before the text is checked.
        org.robolectric.shadows.ShadowSmsManager.TextMultipartParams sms =
                shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals(number, sms.getDestinationAddress());
        String text = String.join("", sms.getParts());
        assertTrue(text, text.startsWith("I need help!\nMy Position @"));
        // The accuracy was set to 8 as a float, so the text shows 8.0.
        assertTrue(text, text.contains("\nLat [deg]: 47.0707\nLon [deg]:15.4395\nAccuracy [m]: 8.0\nAddress: Herrengasse 16,8010 Graz\n"));
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + AppHelper.getStringRes(ResourceIds.default_emergency_telephone_number), call.getDataString());
    }

    /** GPS turned off (through a settings panel over the screen) in the second before the fix time shows. */
    @Test
    public void gpsTurnedOffBeforeTheFixTimeShowsLeavesThePositionCleared() throws Exception {
        // The controller is kept so the test can drive pause and resume later.
        ActivityController<Emergency> controller = Robolectric.buildActivity(Emergency.class, new Intent(app, Emergency.class)).setup();
        Emergency screen = controller.get();
        Location fix = new Location("fused");
        fix.setLatitude(47.0707);
        fix.setLongitude(15.4395);
        screen.onLocationChanged(fix);
        await("the address", () -> "8010 Graz".equals(text(screen, ViewIds.addressTextLine2)));
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Turning GPS off and then pausing and resuming acts like a settings panel opened over the
        // screen and then closed.
        controller.pause().resume();
        long off = System.currentTimeMillis();
        // Waits more than two seconds, past the second in which the fix time would have shown.
        await("the fix time's second", () -> System.currentTimeMillis() - off > 2000);
        // Once GPS is off, the time reads "..." and the latitude "?".
        assertEquals("...", text(screen, ViewIds.time));
        assertEquals("?", text(screen, ViewIds.latitude));
        assertEquals(AppHelper.getStringRes(ResourceIds.gps_is_turned_off),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void withoutSimTheCallIsRefused() throws Exception {
        simState(TelephonyManager.SIM_STATE_ABSENT);
        Emergency screen = Robolectric.buildActivity(Emergency.class, new Intent(app, Emergency.class)).setup().get();
        screen.findViewById(ViewIds.emergencyCallButton).performClick();
        // The error dialog is posted, so the looper must run before it can be read.
        idle();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(AppHelper.getStringRes(ResourceIds.emergency_call_not_possible), shadowOf(error).getMessage().toString());
        // A refused call starts no activity and sends no SMS.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
    }

    @Test
    public void declinedSmsPermissionLeavesTheCallOnly() throws Exception {
        simState(TelephonyManager.SIM_STATE_READY);
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS);
        Emergency screen = Robolectric.buildActivity(Emergency.class, new Intent(app, Emergency.class)).setup().get();
        screen.findViewById(ViewIds.emergencyCallButton).performClick();
        idle();
        assertEquals(AppHelper.getStringRes(ResourceIds.sms_is_turned_off),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        press(DialogInterface.BUTTON_NEGATIVE); // the SMS permission is not asked for
        press(DialogInterface.BUTTON_POSITIVE); // the call-only dialog
        assertEquals(Intent.ACTION_CALL, shadowOf(screen).getNextStartedActivity().getAction());
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
    }

    // Must run before the screen is built, because the SIM check happens when the call button is
    // pressed.
    private void simState(int state) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(state);
    }

    // Throws ClassCastException if the id is not a TextView.
    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    // Idling first makes sure the dialog a click opened is the latest one; idling after lets the
    // button's handler finish, including any dialog it opens next.
    static void press(int button) {
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    // Turns the InterruptedException from await into an AssertionError, for callers that cannot
    // declare checked exceptions.
    static void awaitQuietly(BooleanSupplier done) {
        try {
            await("the screen", done);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
