/*
 * Replaces the platform SmsManager in Robolectric tests: getDefault hands out one instance built
 * under this shadow and kept in a static field until reset clears it. divideMessage splits text
 * into parts by a fixed length, while the base shadow records the messages that are sent. Tests
 * call reset before they start, so they neither reuse an instance nor see messages recorded by an
 * earlier test.
 */
package com.beltavio.android.lbs.misc;

import android.content.Context;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The phone's SMS service for these tests: Robolectric's SmsManager records what is sent; the
 * radio's split into parts (160 characters, 153 each in a multipart message) is done here.
 */
@Implements(SmsManager.class)
public class SmsManagerOfTest extends ShadowSmsManager {

    /** made under this shadow (the platform's default instance may carry another test's shadow) */
    private static SmsManager phone;

    @Implementation
    protected static SmsManager getDefault() {
        if (phone == null) {
            // The constructor is not public, so it is called by reflection, with no Context and
            // the default subscription id.
            phone = ReflectionHelpers.callConstructor(SmsManager.class, ClassParameter.from(Context.class, null),
                    ClassParameter.from(int.class, SubscriptionManager.DEFAULT_SUBSCRIPTION_ID));
        }
        return phone;
    }

    /** Called by the tests before they start (Robolectric resets only its own shadows). */
    @Resetter
    public static void reset() {
        phone = null;
        // Also clears the base shadow's static state, so a test does not see the messages an
        // earlier test recorded.
        ShadowSmsManager.reset();
    }

    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        ArrayList<String> parts = new ArrayList<>();
        // Text of up to 160 characters stays one part; longer text is cut into 153-character
        // parts, so 306 characters give 153 + 153 and 307 give 153 + 153 + 1. Empty text skips the
        // loop and gives an empty list.
        int size = text.length() <= 160 ? 160 : 153;
        for (int i = 0; i < text.length(); i += size) {
            // Math.min keeps the last, shorter part inside the string.
            parts.add(text.substring(i, Math.min(text.length(), i + size)));
        }
        return parts;
    }
}
