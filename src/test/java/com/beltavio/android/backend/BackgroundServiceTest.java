/*
 * Robolectric test of the map screen starting the backend service. The application helper is
 * initialised and the configuration loaded, the install directory is pointed at a temporary
 * folder, and the navigation activity is created with a database name. The service start request
 * the activity makes is then captured and run by hand. Polling waits until the service runs, the
 * database is ready and its file exists in the folder.
 */
package com.beltavio.android.backend;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import at.ixdavan.bauinf.utils.ApplicationState;
import at.ixdavan.bauinf.utils.ConfigRegistry;

import com.beltavio.android.backend.backendAccess.DatabaseManager;
import com.beltavio.android.backend.utils.AppHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;

/** The map screen starts the backend service, which opens the database the screen names. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {

    /**
     * A new folder for each test, used as the database install directory, so no database file
     * carries over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Kept so that tearDown can destroy the service; it stays null if the test fails before the
     * service is built.
     */
    private ServiceController<BackgroundService> service;

    @Before
    public void clearStateOfEarlierRuns() {
        // Clears any service or open database left by an earlier test class, because both live in
        // static state.
        BackendReset.shutDown();
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        BackendReset.shutDownAndClear();
    }

    @Test
    public void serviceOpensTheDatabaseChosenByTheScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the launcher sets the helper up and loads the configuration (AppHelper.setup)
        AppHelper.init(Robolectric.buildActivity(Activity.class).setup().get());
        // The configuration is loaded first and then given the install directory, so the service
        // creates the database inside the temporary folder.
        DatabaseManager.loadConfigurations(true);
        ConfigRegistry.getConfig("General").setProperty("db_install_dir", tmp.getRoot().getAbsolutePath());
        Intent screen = new Intent(app, NavigationActivity.class).putExtra(PositioningActivity.DB_TO_LOAD_NAME, "testdb");
        // Only create() runs: the service start request that the activity makes while it is being
        // created is what the test needs.
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class, screen).create().get();

        // Robolectric records started services but does not run them, so the intent is taken and
        // the service is built and started by hand.
        Intent started = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(BackgroundService.class, started).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 20000;
        // This polls for at most 20 s. Idling the main looper runs the posts made there, and the
        // sleep gives other threads time to work.
        while (!BackgroundService.isRunning() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertTrue(BackgroundService.isRunning());
        assertTrue(ApplicationState.getDatabase().isReady());
        // The file name is the name sent by the screen plus ".h2.db": "testdb" gives testdb.h2.db.
        assertTrue(new File(tmp.getRoot(), "testdb.h2.db").exists());
        // the screen's own loading ends before the database is closed: a new database has no home screen
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            // This wait asserts nothing; it only lets the activity's own loading end before
            // tearDown closes the database.
            Thread.sleep(20);
        }
    }
}
