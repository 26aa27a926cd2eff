/*
 * Drives the expansion-file download screen under Robolectric with the expansion files set up as
 * missing, using a real downloader service bound through the shadow application. One test lets the
 * service run a start command and expects the screen's status line to show the unlicensed-failure
 * text. The other follows the back key from the download question to the quit question and checks
 * that Cancel leaves the activity running. missingExpansionFiles has to run before the activity is
 * built, because the binding it registers is what the activity's bind request connects to.
 */
package com.beltavio.android.backend.utils.expansionFile;

import static com.beltavio.android.lbs.ScreenTest.idle;
import static com.beltavio.android.lbs.ScreenTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Window;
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
import org.robolectric.shadows.ShadowAlertDialog;

/** Missing expansion files: the screen asks whether to download them; the download service asks for the licence first, and is refused. */
@RunWith(RobolectricTestRunner.class)
public class ExpansionFileDownloaderActivityTest {

    @Test
    public void missingExpansionFilesEndInLicenceRefusal() {
        // The service is created before the activity, but its command starts only after the
        // activity is set up. The looper is then idled so the resulting status reaches the screen.
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<ExpansionFileDownloaderService> service = missingExpansionFiles(app);
        ExpansionFileDownloaderActivity activity = Robolectric.buildActivity(ExpansionFileDownloaderActivity.class).setup().get();
        service.startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        TextView status = activity.findViewById(IdResources.statusText);
        assertEquals(app.getString(StringResources.state_failed_unlicensed), status.getText().toString());
    }

    /** Back closes the download question unanswered, back again asks to quit: Cancel there keeps the screen. */
    @Test
    public void cancelOnTheExitDialogAfterTheDownloadDialogWasClosedKeepsTheScreen() {
        Application app = RuntimeEnvironment.getApplication();
        missingExpansionFiles(app);
        ExpansionFileDownloaderActivity activity = Robolectric.buildActivity(ExpansionFileDownloaderActivity.class).setup().get();
        idle();
        AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(download.isShowing());
        // Back dispatched to the dialog's own window closes it without either answer.
        back(download.getWindow());
        assertFalse(download.isShowing());

        // The second back goes to the activity's window, and the newest dialog is then the quit
        // question.
        back(activity.getWindow());
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(StringResources.do_you_want_to_quit), shadowOf(exit).getMessage().toString());
        press(exit.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(exit.isShowing());
        // After Cancel, both the dialog is gone and the activity is not finishing.
        assertFalse(activity.isFinishing());
    }

    /** The expansion files are missing; the platform binds the downloader service for the screen. */
    private static ServiceController<ExpansionFileDownloaderService> missingExpansionFiles(Application app) {
        // AppHelper is initialised with a plain activity before the expansion-file entries are
        // set.
        AppHelper.init(Robolectric.buildActivity(Activity.class).setup().get());
        // Two ExpansionFileInfo entries become the app's expansion files; the tests expect them to
        // count as missing.
        AppHelper.setExpansionFiles(new ExpansionFileInfo(true, 3, 1024), new ExpansionFileInfo(false, 0, 0));
        Intent serviceIntent = new Intent(app, ExpansionFileDownloaderService.class);
        // Only create() is run here; each test decides whether to start a command.
        ServiceController<ExpansionFileDownloaderService> service =
                Robolectric.buildService(ExpansionFileDownloaderService.class, serviceIntent).create();
        // Registers this service instance's binder, so a bindService with this intent connects to
        // it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(serviceIntent,
                new ComponentName(app, ExpansionFileDownloaderService.class), service.get().onBind(serviceIntent));
        return service;
    }

    /** The back key pressed and released on that window. */
    private static void back(Window window) {
        // Down then up, so the window receives a complete key press; idle then runs whatever the
        // release posted.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            window.getDecorView().dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
        }
        idle();
    }
}
