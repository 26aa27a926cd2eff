/*
 * Tests the upload of a saved form entry to a local HttpServer that plays the form space server.
 * The server answers an expected request only when its body and bearer token carry what the app
 * must send. It records every request in calls and refuses anything else with 400. Each test calls
 * startServer, which also points the app's General settings at the server, then saves an entry
 * with a photo and opens FormSpaceManagement. The test then runs the background service the screen
 * asked for by hand, since Robolectric only records started services. Setting lostPath makes the
 * server drop one path, to show that the entry then stays unsent.
 */
package com.beltavio.android.lbs.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;

import at.ixdavan.bauinf.db.POI;
import at.ixdavan.bauinf.db.poi.FileFunction;
import at.ixdavan.bauinf.db.poi.FileStore;
import at.ixdavan.bauinf.db.poi.MimeType;
import at.ixdavan.bauinf.db.poi.PoiFile;
import at.ixdavan.bauinf.utils.ConfigRegistry;

import com.beltavio.android.app.ScreenPicture;
import com.beltavio.android.lbs.ResourceIds;
import com.beltavio.android.lbs.activities.FormSpaceManagement;
import com.beltavio.android.lbs.poi.ObjectOfInterest;
import com.beltavio.android.lbs.poi.PoiForm;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A saved form entry with a photo sent to the form space server (here on 127.0.0.1, named by the
 * setting used_space_host_domain): token, space, form XML, then the binary the server misses.
 */
@RunWith(RobolectricTestRunner.class)
public class FormSpaceUploadTest extends PoiScreens {

    /**
     * The unique name of the photo field in FORM; the saved photo file is named after it.
     */
    private static final String PHOTO_ID = "9a8b7c6d-5e4f-4a3b-8c2d-1e0f9a8b7c6d";
    /**
     * Lazy and DOTALL, so it takes the first instanceId after a binary element's opening tag, even
     * across line breaks in the multipart body.
     */
    private static final Pattern BINARY_INSTANCE = Pattern.compile("<binary[^>]*>.*?<instanceId>([^<]+)</instanceId>", Pattern.DOTALL);
    /** The instance id of the photo field, as the server read it from the form XML. */
    private volatile String photoInstance = "none";
    /**
     * The form id whose DELETE the server accepts. It stays "none" until the test sets it, so no
     * DELETE can succeed before then.
     */
    private volatile String deleted = "none";
    /** A path whose posts the server drops without an answer (a lost connection). */
    private volatile String lostPath = "none";
    /**
     * A text field named comment and a required picture field named photo. The server checks for
     * the title "Damage report" in the uploaded XML.
     */
    private static final String FORM = "<form uniqueName=\"0b0e6a1c-1c55-4d43-8a11-5f2b1f0e3c02\" version=\"1\">"
            + "<meta></meta><displayOptions><title><value>Damage report</value></title></displayOptions>"
            + "<fields><text uniqueName=\"6f1d2c3b-4a59-4e6f-8a7b-9c0d1e2f3a4c\" name=\"comment\"><userValue></userValue></text>"
            + "<binary uniqueName=\"" + PHOTO_ID + "\" name=\"photo\" type=\"picture\">"
            + "<dataOptions><required>true</required></dataOptions><userValue></userValue></binary></fields>"
            + "</form>";

    private HttpServer server;
    /**
     * Synchronized because the server's handler threads add to it while the test thread reads it.
     * Each entry is method and path, plus " refused" or " lost" when the server did not answer
     * normally.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private ServiceController<FormSpaceManagement.SpaceSyncBackgroundService> service;

    @After
    public void stopServer() {
        if (service != null) {
            service.destroy();
        }
        // Stops at once (no grace delay), which closes any connection still open.
        server.stop(0);
    }

    /** Answers each path as a space server does, after checking what the app sent. */
    private void startServer() throws Exception {
        // Port 0 lets the system choose a free port; it is read back when the settings are
        // written.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // ISO-8859-1 maps every byte to one char, so binary multipart content survives and the
            // contains checks work on raw bytes.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            // String.valueOf turns a missing header into "null", which fails the bearer check
            // instead of throwing.
            String auth = String.valueOf(exchange.getRequestHeaders().getFirst("authorization"));
            // Closing without sending headers makes the client see a dropped connection, not an
            // error answer.
            if (path.equals(lostPath)) {
                calls.add(exchange.getRequestMethod() + " " + path + " lost");
                exchange.close();
                return;
            }
            String answer = null;
            // The token is given only for client credentials matching the space_client_id and
            // space_client_secret written below.
            if (path.equals("/oauth/token") && body.contains("grant_type=client_credentials")
                    && body.contains("client_id=forms-test") && body.contains("client_secret=s3cret")) {
                answer = "{\"token_type\":\"Bearer\",\"access_token\":\"t0k3n\"}";
            } else if (!auth.equals("Bearer t0k3n")) {
                answer = null;
            } else if (path.equals("/api/c/spaces") && body.contains("title=")) {
                answer = "{\"success\":\"true\",\"result\":{\"id\":\"42\",\"locator\":\"abc\"}}";
            } else if (path.equals("/api/c/spaces/42/form") && body.contains("name=\"xmlContent\"")
                    && body.contains("window broken") && body.contains("Damage report") && BINARY_INSTANCE.matcher(body).find()) {
                // A fresh matcher, because the one in the condition was thrown away. The id found
                // is reported as a missing binary, so the app has to upload the photo next, and
                // the binary branch accepts only that id.
                Matcher photo = BINARY_INSTANCE.matcher(body);
                photoInstance = photo.find() ? photo.group(1) : "none";
                answer = "{\"success\":\"true\",\"result\":{\"missing_binaries\":[\"" + photoInstance + "\"]}}";
            } else if (exchange.getRequestMethod().equals("DELETE") && path.equals("/api/c/spaces/42/form/" + deleted)) {
                answer = "{\"success\":\"true\"}";
            } else if (path.equals("/api/c/spaces/42/binary") && body.contains(photoInstance)
                    && body.contains("Content-Type: image/jpeg") && body.contains("JPEGDATA")) {
                answer = "{\"success\":\"true\",\"result\":{}}";
            }
            calls.add(exchange.getRequestMethod() + " " + path + (answer == null ? " refused" : ""));
            // A refused request gets 400 with success false; an accepted one gets 200 with its
            // answer. The length is the UTF-8 byte count written.
            byte[] out = (answer == null ? "{\"success\":\"false\"}" : answer).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answer == null ? 400 : 200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        ConfigRegistry.getConfig("General").setProperty("used_space_host_domain", "http://127.0.0.1:" + server.getAddress().getPort());
        ConfigRegistry.getConfig("General").setProperty("space_client_id", "forms-test");
        ConfigRegistry.getConfig("General").setProperty("space_client_secret", "s3cret");
        // the service keeps the settings once read; this run reads them afresh
        for (String cached : new String[] {"cachedHostDomain", "cachedClientId", "cachedClientSecret"}) {
            Field field = FormSpaceManagement.SpaceSyncBackgroundService.class.getDeclaredField(cached);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** A form entry with a text and a photo saved on the phone, not yet sent. */
    private ObjectOfInterest savedEntryWithPhoto() throws Exception {
        POI poi = new POI("Window 12", "");
        poi.getFileHolder().addItem(new PoiFile(poi, new FileStore("damage.xml", FORM.getBytes(StandardCharsets.UTF_8),
                MimeType.TYPE.applicationXML), FileFunction.TYPE.FORM_XML));
        ObjectOfInterest window = place(poi);
        PoiForm entry = window.loadFormFromStore(window.getFormFiles().get(0));
        // Field 0 is the comment text field and field 1 the photo, in the order FORM declares
        // them.
        entry.getAllFields().get(0).getField().setUserValue("window broken");
        // the form screen gives each field shown its instance id (PoiFormInput.addFieldRow) and
        // names a captured picture after it (replaceMediaFile)
        File photo = new File(entry.getStorageDir(), entry.getAllFields().get(1).getField().getUniqueName() + ".jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), "JPEGDATA".getBytes(StandardCharsets.UTF_8));
        entry.getAllFields().get(1).getBinaryField().setFile(photo);
        // The save must succeed and leave the entry outdated, meaning not yet sent; the test later
        // expects this to clear after the upload.
        assertTrue(entry.save());
        assertTrue(entry.isOutdated());
        return window;
    }

    @Test
    public void formAndMissingPhotoAreUploadedToTheSpace() throws Exception {
        startServer();
        ObjectOfInterest window = savedEntryWithPhoto();

        // the info sheet's "send forms" button
        Intent send = new Intent(caller, FormSpaceManagement.class);
        send.putExtra(FormSpaceManagement.categoryContextKey, window.getCategory().getId());
        Activity spaceScreen = start(FormSpaceManagement.class, send);
        ScreenPicture.save(spaceScreen, "form_space");
        // The space screen asked for the sync service. Robolectric records that request, so the
        // service is built from its intent and started by hand with start id 1.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(started);
        service = Robolectric.buildService(FormSpaceManagement.SpaceSyncBackgroundService.class, started).create();
        service.startCommand(0, 1);
        String done = caller.getString(ResourceIds.finished_and_complete);
        // Ends when the done text shows or any request was refused, so a refusal fails fast on the
        // next assertion instead of timing out.
        await("the upload", () -> shownText().contains(done) || calls.toString().contains("refused"));
        // Exact order: token, space creation, form XML, then the one binary the server reported
        // missing.
        assertEquals("[POST /oauth/token, POST /api/c/spaces, POST /api/c/spaces/42/form, POST /api/c/spaces/42/binary]",
                calls.toString());
        assertFalse(window.getPoiForms(true).get(0).isOutdated());
        assertEquals("http://127.0.0.1:" + server.getAddress().getPort() + "/space/abc", FormSpaceManagement.buildSpaceUrl(window));

        // the entry deleted on the phone is deleted in the (now known) space with the next sending
        PoiForm uploaded = window.getPoiForms(false).get(0);
        deleted = uploaded.getFormId();
        assertTrue(window.removeForm(uploaded));
        // Cleared so the second round's requests are checked on their own.
        calls.clear();
        start(FormSpaceManagement.class, send);
        ServiceController<FormSpaceManagement.SpaceSyncBackgroundService> again = Robolectric.buildService(
                FormSpaceManagement.SpaceSyncBackgroundService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        again.create().startCommand(0, 2);
        await("the deletion", () -> window.listToBeDeletedFiles().isEmpty() || calls.toString().contains("refused"));
        // Only a token and the DELETE: no space creation and no form upload, since space 42 is
        // already known and nothing is outdated.
        assertEquals("[POST /oauth/token, DELETE /api/c/spaces/42/form/" + deleted + "]", calls.toString());
        // This second service is destroyed here; the field service holds only the first one for
        // @After.
        again.destroy();

        // the info sheet's "new form" button: a space sync is started and the screen returns at once
        Intent sync = new Intent(send).putExtra(FormSpaceManagement.startActionKey, FormSpaceManagement.startActionId);
        Activity syncing = start(FormSpaceManagement.class, sync);
        assertTrue(syncing.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(syncing).getResultCode());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()
                .getStringArrayListExtra(FormSpaceManagement.SpaceSyncBackgroundService.uploadFormIdsKey));

        // Confirms the latest dialog. Back is used only if the first space screen is still open,
        // and its result must carry the category id it was opened with.
        Button ok = ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE);
        ok.performClick();
        idle();
        if (!spaceScreen.isFinishing()) {
            spaceScreen.onBackPressed();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(spaceScreen).getResultCode());
        assertEquals(window.getCategory().getId().intValue(),
                shadowOf(spaceScreen).getResultIntent().getIntExtra(FormSpaceManagement.categoryContextKey, -1));
    }

    @Test
    public void entryWhosePhotoIsLostOnTheWayStaysUnsent() throws Exception {
        // The form is accepted and the photo's post dropped, so the server still misses a binary.
        sendWithLostPost("/api/c/spaces/42/binary");
    }

    @Test
    public void entryWhoseFormIsLostOnTheWayIsReportedUnsent() throws Exception {
        // The form post itself is dropped, so the entry never reaches the space.
        sendWithLostPost("/api/c/spaces/42/form");
    }

    /** Sends the entry while the server drops each post to the given path. */
    private void sendWithLostPost(String path) throws Exception {
        startServer();
        // Set before the entry is saved and the service starts, so the very first post to that
        // path is dropped.
        lostPath = path;
        ObjectOfInterest window = savedEntryWithPhoto();

        Intent send = new Intent(caller, FormSpaceManagement.class);
        send.putExtra(FormSpaceManagement.categoryContextKey, window.getCategory().getId());
        start(FormSpaceManagement.class, send);
        service = Robolectric.buildService(FormSpaceManagement.SpaceSyncBackgroundService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create();
        service.startCommand(0, 1);
        String done = caller.getString(ResourceIds.finished_and_complete);
        String incomplete = caller.getString(ResourceIds.finished_but_incomplete_retry);
        // Either outcome ends the wait; the assertions below require the incomplete one and the
        // entry still outdated.
        await("the upload", () -> shownText().contains(done) || shownText().contains(incomplete));
        assertTrue(calls.toString(), calls.toString().contains("POST " + path + " lost"));
        // the server lacks the form or its photo: the entry is still to be sent
        assertTrue(shownText().contains(incomplete));
        assertTrue(window.getPoiForms(true).get(0).isOutdated());
    }

    private static String shownText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Empty when there is no dialog or it was dismissed, so a closed result dialog never
        // satisfies a wait.
        return dialog == null || !dialog.isShowing() ? "" : PoiScreens.texts(dialog.getWindow().getDecorView());
    }
}
