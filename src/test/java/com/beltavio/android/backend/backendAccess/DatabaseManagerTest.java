/*
 * Checks under Robolectric that the database manager deletes a storage file that does not open as
 * a database while keeping a valid one, and that a background startup picks a database through a
 * list dialog. It also checks that DatabaseAccess reads back picture bytes and stores an online
 * map location. The first test runs the startup on its own thread while the test thread keeps
 * running the main looper, because the selection dialog only appears through main-looper work.
 * Each test starts after BackendReset.shutDown and ends with shutDownAndClear, so backend state
 * does not carry between them.
 */
package com.beltavio.android.backend.backendAccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListAdapter;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.Location;
import at.ixdavan.bauinf.db.Picture;
import at.ixdavan.bauinf.db.PictureFile;
import at.ixdavan.bauinf.utils.ApplicationState;
import at.ixdavan.bauinf.utils.ConfigRegistry;

import com.beltavio.android.backend.BackendReset;
import com.beltavio.android.backend.NavigationActivity;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.utils.imageloader.ImageListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

/** Databases found on storage are validated (a broken one is quarantined) and offered for selection. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    /**
     * Gives each test fresh directories that are deleted afterwards; the scanned database folders
     * and the second test's database live here.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Stops whatever an earlier test in the same JVM left running before this test configures the
     * backend again.
     */
    @Before
    public void clearStateOfEarlierRuns() {
        BackendReset.shutDown();
    }

    /**
     * Clears backend state after each test so configuration and the opened database do not leak
     * into the next one.
     */
    @After
    public void tearDown() {
        BackendReset.shutDownAndClear();
    }

    @Test
    public void validatesDatabasesAndOpensTheOneChosenInTheSelection() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // what a launcher does first: no expansion files (version 0)
        AppHelper.setup(Robolectric.buildActivity(Activity.class).setup().get(), "BELTAVIO", "BELTAVIO", "", "0", "0", "0", "0");
        // Both configured database directories point at empty temporary folders, so the scan sees
        // only the files this test creates.
        File external = tmp.newFolder("external");
        File installed = tmp.newFolder("installed");
        ConfigRegistry.getConfig("General").setProperty("db_external_dir", external.getAbsolutePath());
        ConfigRegistry.getConfig("General").setProperty("db_install_dir", installed.getAbsolutePath());
        // A real database named museum is created and closed, and CadmsDB.reset() is called before
        // the manager runs, so the manager opens it itself.
        CadmsDB.open(external.getAbsolutePath(), "museum", UUID.randomUUID()).close();
        CadmsDB.reset();
        // The file has the database suffix but plain text content; initializeDatabases is expected
        // to remove it while keeping museum.
        Files.write(new File(external, "broken.h2.db").toPath(), "not a database".getBytes("US-ASCII"));

        Robolectric.buildActivity(NavigationActivity.class).create();
        DatabaseManager.initializeDatabases();
        assertFalse(new File(external, "broken.h2.db").exists());
        assertTrue(new File(external, "museum.h2.db").exists());

        // startWithDatabase(null) runs on its own thread because the test treats it as waiting for
        // a choice; on the test thread it would block the looper that the dialog needs.
        Thread startup = new Thread(new Runnable() {
            @Override
            public void run() {
                DatabaseManager.startWithDatabase(null);
            }
        });
        startup.start();
        AlertDialog selection = null;
        // One 20-second deadline covers both waits below.
        long end = System.currentTimeMillis() + 20000;
        // Each pass runs due main-looper tasks and then looks for a showing dialog with a list. If
        // the deadline passes first, selection stays null and the next statement throws.
        while (selection == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            if (latest != null && latest.isShowing() && latest.getListView() != null) {
                selection = latest;
            }
            Thread.sleep(20);
        }
        ListAdapter choices = selection.getListView().getAdapter();
        int museum = -1;
        // The item is found by its adapter name, not by position. If no item is named museum, the
        // index stays -1 and the assertion fails. With duplicate names, the last match wins.
        for (int i = 0; i < choices.getCount(); i++) {
            if ("museum".equals(((ImageListAdapter) choices).getName(i))) {
                museum = i;
            }
        }
        assertTrue(museum >= 0);
        // Clicking the item lets the startup continue. The loop keeps idling the main looper, and
        // join(20) waits at most 20 ms per pass.
        shadowOf(selection).clickOnItem(museum);
        while (startup.isAlive() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            startup.join(20);
        }

        // The startup thread must finish before the shared deadline, leave the manager ready and
        // make museum the application's database.
        assertFalse(startup.isAlive());
        assertTrue(DatabaseManager.isStartupReady());
        assertEquals("museum", ApplicationState.getDatabase().getDbName());
    }

    @Test
    public void openDatabaseGivesPictureBytesAndTheSavedOnlineMapLocation() throws Exception {
        // The database is opened directly in the temporary root without the manager, then set as
        // the application database that DatabaseAccess works on.
        CadmsDB db = CadmsDB.open(tmp.getRoot().getAbsolutePath(), "venue", UUID.randomUUID());
        ApplicationState.setDatabase(db);
        DatabaseAccess access = DatabaseAccess.getInstance();
        // loadPictureData returns exactly the bytes saved with the picture.
        Picture picture = db.savePicture(new Picture(new PictureFile("png bytes".getBytes()), "plan", "floor 1", null));
        assertEquals("png bytes", new String(access.loadPictureData(picture)));

        // createOnlineMapLocation stores the URL as the location's description, checked by
        // reloading the location by id from the database.
        Location location = access.createOnlineMapLocation(new Picture(new PictureFile("tile".getBytes()), "OSM", "", null),
                "https://tile.example.org");
        assertEquals("https://tile.example.org", db.getLocation(location.getId()).getDescription());
        db.close();
    }
}
