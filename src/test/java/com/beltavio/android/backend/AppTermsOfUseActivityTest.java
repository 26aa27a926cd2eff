package com.beltavio.android.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Terms of use: accept gives RESULT_OK, decline RESULT_CANCELED, no terms file ends the screen. */
@RunWith(RobolectricTestRunner.class)
public class AppTermsOfUseActivityTest {

    private static Activity start(String assetName) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppTermsOfUseActivity.class);
        if (assetName != null) {
            intent.putExtra(AppTermsOfUseActivity.termsAssetFilenameIntentExtraKey, assetName);
        }
        return Robolectric.buildActivity(AppTermsOfUseActivity.class, intent).setup().get();
    }

    @Test
    public void acceptAndDeclineReturnTheirResults() {
        Activity accepting = start("terms.html");
        accepting.findViewById(IdResources2.acceptTermsOfUseButton).performClick();
        assertTrue(accepting.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(accepting).getResultCode());

        Activity declining = start("terms.html");
        declining.findViewById(IdResources2.declineTermsOfUseButton).performClick();
        assertTrue(declining.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(declining).getResultCode());
    }

    @Test
    public void withoutTermsFileTheScreenEndsWithoutLoading() {
        Activity activity = start(null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
