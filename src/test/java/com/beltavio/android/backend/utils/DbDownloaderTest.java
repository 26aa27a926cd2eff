package com.beltavio.android.backend.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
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
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

/** Database download over HTTP and FTP from servers on this machine, and a refused connection. */
@RunWith(RobolectricTestRunner.class)
public class DbDownloaderTest {

    /**
     * These bytes are only compared byte for byte; nothing opens them as a database.
     */
    private static final byte[] DB_BYTES = "-- H2 0.5/B --\nnot a real database".getBytes(StandardCharsets.US_ASCII);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File saveDir;

    @Before
    public void setUp() throws Exception {
        // the launcher activity has initialised the helper before the downloader is started
        AppHelper.init(Robolectric.buildActivity(Activity.class).setup().get());
        // A fresh save folder per test, so a file left by one test cannot raise another's replace
        // question.
        saveDir = tmp.newFolder("dbs");
    }

    private DbDownloader start(String downloadData) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DbDownloader.class);
        intent.putExtra(DbDownloader.downloadDataKey, downloadData);
        intent.putExtra(DbDownloader.saveFolderKey, saveDir.getAbsolutePath());
        return Robolectric.buildActivity(DbDownloader.class, intent).setup().get();
    }

    /**
     * Returns as soon as the activity is finishing or, when forDialog is set, as soon as the
     * latest alert dialog is showing; after 10 s it gives up silently and leaves failing to the
     * caller's asserts.
     */
    private static void waitUntil(Activity activity, boolean forDialog) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (activity.isFinishing()) {
                return;
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (forDialog && dialog != null && dialog.isShowing()) {
                return;
            }
            Thread.sleep(20);
        }
    }

    @Test
    public void downloadsOverHttp() throws Exception {
        // Port 0 lets the OS choose a free port, read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/dbs/demo.h2.db", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, DB_BYTES.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(DB_BYTES);
            }
        });
        server.start();
        try {
            // The link leaves out .h2.db while the handler serves only the full name, so the
            // downloader must append it; the saved file and the result filename both carry it.
            DbDownloader activity = start("http://127.0.0.1:" + server.getAddress().getPort() + "/dbs/demo");
            waitUntil(activity, false);
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            Intent result = shadowOf(activity).getResultIntent();
            assertEquals("demo.h2.db", result.getStringExtra(DbDownloader.downloadFilenameKey));
            assertArrayEquals(DB_BYTES, Files.readAllBytes(new File(saveDir, "demo.h2.db").toPath()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void downloadsOverFtpWithTheEnteredPassword() throws Exception {
        File home = tmp.newFolder("ftp");
        Files.write(new File(home, "demo.h2.db").toPath(), DB_BYTES);
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("tester");
        user.setPassword("secret");
        user.setHomeDirectory(home.getAbsolutePath());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        server.start();
        try {
            // The real port is read after start, since the listener was created with port 0.
            int port = factory.getListener("default").getPort();
            // The description names a user but no password, so the downloader shows the prompt
            // waited for below.
            DbDownloader activity = start("server=127.0.0.1,port=" + port + ",folder=/,file=demo.h2.db,user=tester");
            waitUntil(activity, true);
            // the password prompt: the user types the password and confirms
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            // The prompt's view is the password field itself.
            android.widget.EditText passwordInput = (android.widget.EditText) shadowOf(prompt).getView();
            passwordInput.setText("secret");
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitUntil(activity, false);
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            // The typed password is also kept as a preference.
            assertEquals("secret", AppHelper.getStringPref(Preferences.Keys.SERVER_PASSWORD));
            assertArrayEquals(DB_BYTES, Files.readAllBytes(new File(saveDir, "demo.h2.db").toPath()));
        } finally {
            server.stop();
        }
    }

    @Test
    public void refusedConnectionIsReportedAsConnectionError() throws Exception {
        int closedPort;
        // Binds a free port and closes it at once, so connecting to it afterwards is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        DbDownloader activity = start("http://127.0.0.1:" + closedPort + "/dbs/demo.h2.db");
        waitUntil(activity, true);
        AlertDialog errorDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(errorDialog.isShowing());
        errorDialog.dismiss();
        // Dismissing the error dialog must end with a canceled result flagged as a connection
        // error and no saved file.
        waitUntil(activity, false);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra(DbDownloader.connectionErrorKey, false));
        assertFalse(new File(saveDir, "demo.h2.db").exists());
    }
    @Test
    public void aNameWithASpaceIsDownloadedOverHttp() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context path holds a literal space, which matches the decoded path of the client's
        // %20.
        server.createContext("/dbs/my demo.h2.db", exchange -> {
            exchange.sendResponseHeaders(200, DB_BYTES.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(DB_BYTES);
            }
        });
        server.start();
        try {
            // %20 in the link must become a space in the saved file name.
            DbDownloader activity = start("http://127.0.0.1:" + server.getAddress().getPort() + "/dbs/my%20demo");
            waitUntil(activity, false);
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            assertArrayEquals(DB_BYTES, Files.readAllBytes(new File(saveDir, "my demo.h2.db").toPath()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aTapOutsideTheReplaceQuestionKeepsTheExistingDatabase() throws Exception {
        // A file of the same name already in the save folder makes the downloader ask before
        // replacing it; waitUntil waits for that question.
        File existing = new File(saveDir, "demo.h2.db");
        Files.write(existing.toPath(), DB_BYTES);
        DbDownloader activity = start("http://127.0.0.1:1/dbs/demo");
        waitUntil(activity, true);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        // the user taps beside the question instead of answering it
        long down = android.os.SystemClock.uptimeMillis();
        for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            android.view.MotionEvent tap = android.view.MotionEvent.obtain(down, down + 50, action, -100f, -100f, 0);
            question.dispatchTouchEvent(tap);
            tap.recycle();
        }
        // The question must close, the activity must end canceled, and the existing bytes must
        // remain unchanged.
        waitUntil(activity, false);
        assertFalse(question.isShowing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertArrayEquals(DB_BYTES, Files.readAllBytes(existing.toPath()));
    }
}
