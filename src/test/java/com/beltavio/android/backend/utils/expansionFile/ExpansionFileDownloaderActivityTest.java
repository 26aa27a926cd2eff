/*
 * Checks that the expansion file download screen reports a licence failure when expansion files
 * are missing. AppHelper is given two expansion file descriptions, and the downloader service is
 * created with its binder registered in the shadow application. The activity is set up, the
 * service is started and the main looper is idled. The status text must then show the unlicensed
 * failure string.
 */
package com.beltavio.android.backend.utils.expansionFile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.beltavio.android.backend.IdResources;
import com.beltavio.android.backend.StringResources;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.utils.ExpansionFileInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Missing expansion files: the download service asks for the licence first, and is refused. */
@RunWith(RobolectricTestRunner.class)
public class ExpansionFileDownloaderActivityTest {

    @Test
    public void missingExpansionFilesEndInLicenceRefusal() {
        Application app = RuntimeEnvironment.getApplication();
        AppHelper.init(Robolectric.buildActivity(Activity.class).setup().get());
        AppHelper.setExpansionFiles(new ExpansionFileInfo(true, 3, 1024), new ExpansionFileInfo(false, 0, 0));

        // the platform binds the downloader service for the screen
        Intent serviceIntent = new Intent(app, ExpansionFileDownloaderService.class);
        ServiceController<ExpansionFileDownloaderService> service =
                Robolectric.buildService(ExpansionFileDownloaderService.class, serviceIntent).create();
        // Robolectric does not bind services on its own; this maps the service intent to the
        // service's own binder, so the activity's bindService receives it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(serviceIntent,
                new ComponentName(app, ExpansionFileDownloaderService.class), service.get().onBind(serviceIntent));

        // The activity binds during setup; only afterwards is the service started and the looper
        // idled, so the reported state reaches the bound screen.
        ExpansionFileDownloaderActivity activity = Robolectric.buildActivity(ExpansionFileDownloaderActivity.class).setup().get();
        service.startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        TextView status = activity.findViewById(IdResources.statusText);
        assertEquals(app.getString(StringResources.state_failed_unlicensed), status.getText().toString());
    }
}
