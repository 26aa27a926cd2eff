/*
 * Checks in one test that the manifest's application class is running, that the image reader's
 * prototype decodes PNG bitmaps, and that a push intent passed to the receiver ends up logged
 * under the receiver's tag with its alert text and notification id.
 */
package com.beltavio.android.backend;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import at.ixdavan.bauinf.i14y.ImageReader;

import com.beltavio.android.backend.image.PngImage;
import com.beltavio.android.backend.util.PushIntentReceiver;
import com.urbanairship.push.BaseIntentReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The application from the manifest starts; pictures decode to bitmaps; push events reach the receiver. */
@RunWith(RobolectricTestRunner.class)
public class BELTAVIOAppTest {

    @Test
    public void applicationStartsWithAndroidImagesAndPush() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BELTAVIOApp);
        assertTrue(ImageReader.getPrototype() instanceof PngImage);

        // The alert and notification_id extras are the two values the expected log line repeats:
        // "Doors close at 8" and 7.
        Intent push = new Intent(BaseIntentReceiver.ACTION_PUSH_RECEIVED).putExtra("alert", "Doors close at 8").putExtra("notification_id", 7);
        new PushIntentReceiver().onReceive(RuntimeEnvironment.getApplication(), push);
        boolean logged = false;
        // Every entry under the tag is scanned, and matches are OR-ed together, so one matching
        // line anywhere is enough to pass.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PushIntentReceiver")) {
            logged |= item.msg.equals("Received push notification. Alert: Doors close at 8. Notification ID: 7");
        }
        assertTrue(logged);
    }
}
