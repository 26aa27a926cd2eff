/*
 * Runs an end-to-end check of the service menu's position receiver against a real position server
 * process. Class setup builds a network namespace joined to the host by a veth pair, starts the
 * server JVM inside it and polls its port until it accepts; class teardown kills it and removes
 * the namespace. The single test drives the map screen through Robolectric, types the server's
 * address into the connect dialog, waits for the background service's connection and walks with
 * simulated sensors. It then stops the server and reads its database, checking that the newest
 * stored row is the device's final position. The shell commands need a Linux host with the ip tool
 * and rights to manage namespaces.
 */
package com.beltavio.android.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import at.ixdavan.bauinf.utils.ApplicationState;
import at.ixdavan.bauinf.utils.ConfigRegistry;
import at.ixdavan.bauinf.utils.UtmCoordinate;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.utils.imageloader.ImageListAdapter;
import com.beltavio.android.resources.ResourceIds;
import com.beltavio.db.H2Database;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.ResultSet;

/**
 * The position receiver entered in the map screen's service menu: all peers share one port, so the
 * peer (the project's position server) runs in its own network namespace of this machine, reached over
 * a veth pair at 10.231.0.2. The app connects to it and the positions it walks are stored there.
 */
@RunWith(RobolectricTestRunner.class)
public class PositionReceiverTest {

    private static final String NS = "beltavio-rcv";
    private static final String HOST_END = "bvrcv0";
    private static final String PEER_END = "bvrcv1";
    private static final String PEER_IP = "10.231.0.2";
    /** The app's "network_port" (res/raw/backend_configuration.properties): peers listen on the port they connect to. */
    private static final int PORT = 2222;

    /**
     * Shared by setup, the test and teardown: holds the server's database and peer.log, which is
     * read both for start errors and to judge when storing has finished.
     */
    private static File peerDir;
    /**
     * The server JVM; stays null if setup failed before starting it, which teardown checks.
     */
    private static Process peer;

    /**
     * Holds the app's venue database, kept apart from peerDir so the app and the server never
     * share files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set only once the test has built the started background service; tearDown destroys it only
     * then.
     */
    private ServiceController<BackgroundService> service;

    /**
     * Merges stderr into stdout and reads all output before waitFor, so a chatty command cannot
     * block on a full pipe; a nonzero exit throws with the script and its output.
     */
    private static void sh(String script) throws Exception {
        Process p = new ProcessBuilder("sh", "-c", script).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            throw new IllegalStateException(script + ": " + out);
        }
    }

    /** Ends what an earlier (maybe aborted) run left: processes in the namespace, the namespace, the veth pair. */
    private static void removeNamespace() throws Exception {
        // Every step silences errors and the script ends in true, so missing namespaces or links
        // are not failures and sh never throws here; deleting the host veth end also removes its
        // peer end.
        sh("ip netns pids " + NS + " 2>/dev/null | xargs -r kill -9; ip netns del " + NS + " 2>/dev/null; ip link del "
                + HOST_END + " 2>/dev/null; true");
    }

    /**
     * Runs once before the test, so the server is reachable before the app is given its address.
     */
    @BeforeClass
    public static void startPeerInItsOwnNamespace() throws Exception {
        // Clears leftovers first, since an existing namespace or link would make the creation
        // script below fail.
        removeNamespace();
        // Chained with &&, so the first failing step stops the script and sh throws; the peer end
        // is created directly inside the namespace, and the namespace's loopback is raised as
        // well.
        sh("ip netns add " + NS + " && ip link add " + HOST_END + " type veth peer name " + PEER_END + " netns " + NS
                + " && ip addr add 10.231.0.1/30 dev " + HOST_END + " && ip link set " + HOST_END + " up"
                + " && ip -n " + NS + " addr add " + PEER_IP + "/30 dev " + PEER_END + " && ip -n " + NS + " link set "
                + PEER_END + " up && ip -n " + NS + " link set lo up");
        // A fresh directory per run becomes the server's db_install_dir, so any stored row can
        // only come from this run.
        peerDir = Files.createTempDirectory("position-peer").toFile();
        // surefire's class path (a plain JVM needs no Robolectric sandbox)
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // ip netns exec runs the same JVM binary inside the namespace, so the server listens on
        // PORT there without clashing with the host; output goes to peer.log, not to an undrained
        // pipe.
        peer = new ProcessBuilder("ip", "netns", "exec", NS, System.getProperty("java.home") + "/bin/java", "-cp", classPath,
                "com.beltavio.server.PositionServer", "db_install_dir=" + peerDir, "network_port=" + PORT)
                .redirectErrorStream(true).redirectOutput(new File(peerDir, "peer.log")).start();
        // Polls for up to 30 s: each attempt connects with a 500 ms timeout, failures sleep 200
        // ms, and the first accepted connection ends the loop.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try (Socket probe = new Socket()) {
                probe.connect(new InetSocketAddress(PEER_IP, PORT), 500);
                break;
            } catch (Exception e) {
                // Fails at once if the server process has already exited, not only at the
                // deadline, and puts its log in the exception.
                if (!peer.isAlive() || System.currentTimeMillis() > end) {
                    throw new IllegalStateException("position server did not start: "
                            + new String(Files.readAllBytes(new File(peerDir, "peer.log").toPath())), e);
                }
                Thread.sleep(200);
            }
        }
    }

    @AfterClass
    public static void stopPeerAndRemoveNamespace() throws Exception {
        if (peer != null) {
            // Waits for the forced kill, so the process is gone before its namespace and directory
            // are removed.
            peer.destroyForcibly().waitFor();
        }
        removeNamespace();
        if (peerDir != null) {
            // Single quotes keep a path containing spaces as one argument to rm.
            sh("rm -rf '" + peerDir + "'");
        }
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        BackendReset.shutDownAndClear();
    }

    @Test
    public void theReceiverEnteredInTheServiceMenuGetsThePositionsTheAppWalks() throws Exception {
        // Registers the simulated sensors that walkWithPhoneSensors drives later.
        NavigationActivityTest.addPhoneSensors();
        // what the launcher and the map screen do: set up, open the venue database, wait for its screen
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppHelper.setup(Robolectric.buildActivity(Activity.class).setup().get(), "BELTAVIO", "BELTAVIO", "", "0", "0", "0", "0");
        // Points the General config at the temporary folder, where createVenue then writes the
        // venue database that the intent names.
        ConfigRegistry.getConfig("General").setProperty("db_install_dir", tmp.getRoot().getAbsolutePath());
        NavigationActivityTest.createVenue(tmp.getRoot());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NavigationActivity.class)
                .putExtra(PositioningActivity.DB_TO_LOAD_NAME, "venue");
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class, intent).setup().get();
        // Starting the activity only records the service intent in the shadow application;
        // getNextStartedService takes it so the service can be created and started by hand.
        service = Robolectric.buildService(BackgroundService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        // Idles the main looper every 20 ms for up to 20 s until both the current screen and the
        // active control are set; the sleep gives other threads time to post their results.
        long end = System.currentTimeMillis() + 20000;
        while ((activity.getCurrentScreen() == null || activity.getActiveControl() == null) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        // options menu -> service menu -> position receiver -> the IP dialog: the peer's address, connect
        shadowOf(activity).clickMenuItem(NavigationActivity.MENU_SERVICE);
        // Idles so the service menu dialog is showing before clickEntry reads the latest alert
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        // After this click, the latest alert dialog is the address prompt, whose view is a group
        // with the text field as its first child.
        clickEntry(AppHelper.getStringRes(ResourceIds.connect_to_position_receiver));
        AlertDialog ipDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(ipDialog).getView()).getChildAt(0)).setText(PEER_IP);
        // Confirms the address, then waits up to 20 s for the connection; the assert after the
        // loop fails if it never came up.
        ipDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        end = System.currentTimeMillis() + 20000;
        while (!BackgroundService.hasActiveConnection() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(BackgroundService.hasActiveConnection());

        // the phone's sensors walk a few steps north from the start, as in the sensor chooser
        NavigationActivityTest.walkWithPhoneSensors(activity);

        // the peer stores what it receives: once its log is quiet, it is stopped and its database read
        File log = new File(peerDir, "peer.log");
        // Starting at -1 makes the first check differ from the log length, so the loop sleeps at
        // least once; it stops when the log did not grow in one second and holds the success
        // message, e.g. lengths 800, 950, 950 stop on the third check.
        long size = -1;
        end = System.currentTimeMillis() + 20000;
        while ((size != log.length() || !new String(Files.readAllBytes(log.toPath())).contains("position updates successfully"))
                && System.currentTimeMillis() < end) {
            size = log.length();
            Thread.sleep(1000);
        }
        // Stopped and awaited before the database is opened, so this test is the file's only user.
        peer.destroy();
        peer.waitFor();
        // Rows come oldest first, so after the loop last holds the newest row as identity,
        // latitude and longitude separated by spaces; it stays null if nothing was stored.
        String last = null;
        H2Database db = H2Database.open(peerDir, "position-database");
        try (ResultSet rows = db.prepare("SELECT identity, latitude, longitude FROM position ORDER BY timestamp").executeQuery()) {
            while (rows.next()) {
                last = rows.getString(1) + " " + rows.getDouble(2) + " " + rows.getDouble(3);
            }
        } finally {
            db.close();
        }
        // The server log is the failure message, so an empty table shows what the server did.
        assertTrue(new String(Files.readAllBytes(log.toPath())), last != null);
        // the last position the peer stored is the app's own, where the walk ended
        String[] fields = last.split(" ");
        UtmCoordinate walked = activity.getLatestPosition();
        assertEquals(ApplicationState.getDeviceId().toString(), fields[0]);
        // A tolerance of 1e-7 degrees absorbs rounding between the app's coordinate and the stored
        // doubles.
        assertEquals(walked.getLatitude(), Double.parseDouble(fields[1]), 1e-7);
        assertEquals(walked.getLongitude(), Double.parseDouble(fields[2]), 1e-7);
    }

    /**
     * Finds the first entry of the latest list dialog whose name starts with the caption, so names
     * with extra text after it still match; it clicks it and idles so the result is shown, or
     * fails naming the caption.
     */
    private static void clickEntry(String caption) {
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ImageListAdapter entries = (ImageListAdapter) menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entries.getName(i).startsWith(caption)) {
                shadowOf(menu).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + caption);
    }
}
