/*
 * Robolectric tests of the terms-of-use activity. The start helper builds the launching intent,
 * adds the asset file name only when one is given, and runs the activity through its full setup
 * lifecycle. One test checks that the accept button appears once the page reports that it has
 * loaded, and that clicking it sets RESULT_OK. The other checks that an intent with no file name
 * makes the activity finish during setup with RESULT_CANCELED.
 */
package com.beltavio.android.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Terms of use that fit the screen offer accept as soon as their page is loaded; no terms file
 * ends the screen. (Reading long terms to their end, accepting and declining: AppStartWalkTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class AppTermsOfUseActivityTest {

    /**
     * A null assetName leaves the extra out entirely, so the activity sees no key at all rather
     * than a null value.
     */
    private static Activity start(String assetName) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppTermsOfUseActivity.class);
        if (assetName != null) {
            intent.putExtra(AppTermsOfUseActivity.termsAssetFilenameIntentExtraKey, assetName);
        }
        // setup() runs create, start and resume, so anything the activity decides in those steps,
        // such as finishing, has already happened when this returns.
        return Robolectric.buildActivity(AppTermsOfUseActivity.class, intent).setup().get();
    }

    @Test
    public void shortTermsOfferAcceptOnceTheirPageIsLoaded() {
        Activity terms = start("terms.html");
        View accept = terms.findViewById(IdResources.acceptTermsOfUseButton);
        // Decline is hidden from the start, so short terms never offer it.
        assertFalse(terms.findViewById(IdResources.declineTermsOfUseButton).isShown());
        // the page loads (Robolectric's WebView renders no HTML: its client hears of it from here)
        WebView page = terms.findViewById(IdResources.termsOfUseWebview);
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        // This advances the main looper's clock by 300 ms and runs everything posted up to that
        // delay, so the button is checked only after that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(accept.isShown());
        accept.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(terms).getResultCode());
    }

    @Test
    public void withoutTermsFileTheScreenEndsWithoutLoading() {
        Activity activity = start(null);
        // With no terms file the activity finishes during setup, so isFinishing already holds
        // right after start returns.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
