/*
 * Drives the app in Robolectric step by step, as a user would, and checks what each screen shows
 * or hands back. The helpers share two pieces of state. last is the activity whose queue of
 * started activities next() reads. controllers holds the lifecycle handle of every screen that
 * build() made. Each step therefore keeps one order: an input helper dispatches real touch events,
 * next() waits for the activity this started, build() creates it from that intent and makes it
 * last, and answer() returns its result to the requesting screen and makes that screen last again.
 */
package com.beltavio.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.beltavio.android.lbs.ScreenTest.await;
import static com.beltavio.android.lbs.ScreenTest.idle;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.provider.MediaStore;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.app.AppText;
import at.ixdavan.bauinf.db.app.AppTextFunction;
import at.ixdavan.bauinf.utils.UtmCoordinate;

import com.beltavio.android.backend.AppTermsOfUseActivity;
import com.beltavio.android.backend.BELTAVIOApp;
import com.beltavio.android.backend.BackgroundService;
import com.beltavio.android.backend.IdResources;
import com.beltavio.android.backend.utils.DbDownloader;
import com.beltavio.android.lbs.ResourceIds;
import com.beltavio.android.lbs.ViewIds;
import com.beltavio.android.lbs.activities.AddDatabase;
import com.beltavio.android.lbs.activities.BELTAVIOLbsAppLauncher;
import com.beltavio.android.lbs.activities.DatabaseDetailsInput;
import com.beltavio.android.lbs.activities.Emergency;
import com.beltavio.android.lbs.activities.FormSpaceManagement;
import com.beltavio.android.lbs.activities.PoiFormInput;
import com.beltavio.android.lbs.activities.PoiQuestionsQuiz;
import com.beltavio.android.lbs.activities.InsurancePolicyErvAt;
import com.beltavio.android.lbs.activities.InsuredEmergencyErvAt;
import com.beltavio.android.lbs.activities.LaunchSplashscreen;
import com.beltavio.android.lbs.activities.PoiDetailsInput;
import com.beltavio.android.lbs.activities.generic.GenericLbsApp;
import com.beltavio.android.lbs.poi.ObjectOfInterest;
import com.beltavio.android.lbs.misc.ZoomButtonsOfTest;
import com.beltavio.android.lbs.views.layers.interaction.generic.AboutLbsGenericActivity;
import com.beltavio.android.maps.google.GoogleMapsActivity;
import com.beltavio.android.maps.osm.OSMActivity;
import com.beltavio.android.resources.Id;
import com.beltavio.android.tracks.TracksActivity;
import com.google.zxing.client.android.CaptureActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start as a user walks it: the manifest's launcher activity and application, the
 * storage permission, the terms of use, the launcher grid, "add database" and its details screen
 * (a user database from the empty template; its label, icon and deletion), a database added by
 * scanning its QR code, that database in the map screen with a user POI made through
 * PoiDetailsInput and the main menu's about screen; the venue's options menu (positioning by GPS
 * through the sensor chooser, the service menu's screenshot); the launcher's emergency, insured emergency
 * (with its policy) and tracks tiles, the tracks screen's database selection and its Google and
 * OSM map pictures. Each activity is built with the intent the code sent, and each result goes
 * back through the code's own onActivityResult. Every screen prints what it shows and is saved
 * as a picture under target/screens; taps and swipes go through the screen's views.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ZoomButtonsOfTest.class) // osmdroid's zoom buttons (Robolectric builds none)
public class AppStartWalkTest {

    /**
     * The venue database is written here, and JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * build() and answer() both set this. When the flow returns to an earlier screen by another
     * route, a test must set it itself, or next() reads the wrong queue.
     */
    private Activity last;
    /**
     * Keyed by activity, so resume() and closeApp() can reach the controller of any screen the
     * test built.
     */
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    /**
     * Only the service started last is kept here, by openDb or by the tracks test. It is null when
     * neither ran.
     */
    private ServiceController<BackgroundService> service;

    /** Closes the screens and the backend service, so no database stays open for other tests. */
    @After
    public void closeApp() {
        // Every screen is destroyed before the service, whatever state the test left it in.
        for (ActivityController<? extends Activity> controller : controllers.values()) {
            try {
                controller.destroy();
            } catch (RuntimeException alreadyGone) {
                // a screen that finished itself is destroyed already
            }
        }
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void walkFromTheManifestToAUserPoi() throws Exception {
        // startApp(true) has already passed the permission and the terms, so this launcher is the
        // first screen a user can work with.
        BELTAVIOLbsAppLauncher launcher = startApp(true);
        assertEquals(app.getString(ResourceIds.spot_app_name), text(launcher, ViewIds.launcherAppNameTitle));
        assertTrue(listed(launcher.findViewById(ViewIds.predefined_app_grid), "Demo building"));

        // A user database made from the empty template is a real, non-empty file, and a tile for
        // it appears in the scanned grid. The null entry accepts any tile.
        File db = createUserDb(launcher, "Walk test db");
        assertTrue(db.length() > 0);
        assertTrue(listed(launcher.findViewById(ViewIds.scanned_app_grid), null));

        GenericLbsApp map = openDb(launcher, db);
        // the screen opens on its root "My places", the panel anchored below the map; dragged up by
        // its handle bar (beside the handle's arrows), the panel shows the list with its "no places"
        // entry and the add button
        ObjectOfInterest places = map.getRootPoi();
        // The root POI is the parent of user POIs, so a POI added from here becomes a user POI.
        assertTrue(places.isUserPoiParent());
        View handle = map.findViewById(ViewIds.visibleDragView);
        // The handle's position in window coordinates, which the touch events use.
        int[] at = new int[2];
        handle.getLocationInWindow(at);
        // The drag starts 20 px inside the handle's left edge, at its vertical middle, and ends at
        // the top of the window.
        swipe(handle, at[0] + 20, at[1] + handle.getHeight() / 2f, 0);
        show("list of my places", map);
        assertTrue(listed(map.findViewById(ViewIds.poiList), app.getString(ResourceIds.no_pois)));
        tap(map.findViewById(ViewIds.addUserPoiBtnPanel), false);
        // last is the map screen here, set by build() inside openDb, so next() reads the map's
        // request.
        IntentForResult request = next(PoiDetailsInput.class);
        Activity details = build(PoiDetailsInput.class, request.intent);
        show("POI details", details);
        type(details, ViewIds.label, "Coffee corner");
        tap(details.findViewById(ViewIds.saveButton), false);
        // PoiDetailsInput's result goes back through the map's own onActivityResult, which makes
        // the map show the new POI.
        answer(map, request, details);
        show("map screen with the user POI", map);
        ObjectOfInterest created = map.getCurrentPoi();
        assertTrue(created.isUserPoi());
        assertEquals("Coffee corner", created.getLabel());
        assertEquals("My places", created.getParent().getLabel());

        // the main menu (MainMenuBarLbsGeneric): its "about" entry starts the about screen
        tap(map.findViewById(ViewIds.mainMenuButtonFrame), false);
        // The menu slides in, and the frames let it finish before its picture is taken and its
        // entry is tapped.
        frames(map.getWindow().getDecorView());
        show("main menu", map);
        // The entry is found by its text in the slider list's adapter, then tapped where its row
        // is shown.
        tap(map.findViewById(ViewIds.list_slidermenu), app.getString(ResourceIds.main_menu_about_lbs_generic), false);
        Activity about = build(AboutLbsGenericActivity.class, next(AboutLbsGenericActivity.class).intent);
        show("about", about);
        String identification = text(about, ViewIds.appIdentificationString);
        // The identification text is the assertion's message, so a failure prints what the screen
        // showed.
        assertTrue(identification, identification.startsWith("App: '") && identification.contains("Version: '1.0' (1)"));
        tap(about.findViewById(ViewIds.btnCloseFrame), false);
        assertTrue(about.isFinishing());
    }

    @Test
    public void declinedTermsEndTheApp() throws Exception {
        // startApp returns null on decline and leaves last at the splash screen, which must now be
        // finishing.
        assertNull(startApp(false));
        assertTrue(last.isFinishing());
    }

    @Test
    public void predefinedDatabaseTileStartsItsDownload() throws Exception {
        BELTAVIOLbsAppLauncher launcher = startApp(true);
        AdapterView<?> grid = launcher.findViewById(ViewIds.predefined_app_grid);
        // The tile is found by its label, and the tap must start DbDownloader with the database's
        // link and a target folder.
        tap(grid, "Demo building", false);
        IntentForResult download = next(DbDownloader.class);
        assertEquals("http://127.0.0.1:8080/db/demo.h2.db", download.intent.getStringExtra("download_data_string"));
        assertNotNull(download.intent.getStringExtra("save_folder_path"));
    }

    @Test
    public void emergencyTilesOpenTheEmergencyAndPolicyScreens() throws Exception {
        BELTAVIOLbsAppLauncher launcher = startApp(true);
        tap(launcher.findViewById(ViewIds.predefined_app_grid), "Emergency", false);
        Activity emergency = build(Emergency.class, next(Emergency.class).intent);
        // grant() first confirms the screen's own explanation dialog, then grants the permission
        // the screen asked for.
        grant(emergency); // the screen explains why it needs the position, then asks for it
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(emergency).getLastRequestedPermission().requestedPermissions[0]);
        show("emergency", emergency);

        // last still points at the emergency screen. The next tile is tapped on the launcher, so
        // next() must read the launcher's queue.
        last = launcher;
        tap(launcher.findViewById(ViewIds.predefined_app_grid), "Insured emergency", false);
        Activity insured = build(InsuredEmergencyErvAt.class, next(InsuredEmergencyErvAt.class).intent);
        show("insured emergency", insured);
        // A tap on the insured emergency's data table opens the policy screen.
        tap(insured.findViewById(ViewIds.emergencyDataTable), false);
        Activity policy = build(InsurancePolicyErvAt.class, next(InsurancePolicyErvAt.class).intent);
        show("insurance policy", policy);
        // a tap on a field edits it in a dialog under the field's name
        tap(policy.findViewById(ViewIds.insurancePolicyUserSurname), false);
        show("insurance policy with the surname's dialog", policy);
        // The dialog the field tap opened is the latest alert dialog. Its title view holds the
        // field's name.
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(ResourceIds.surname), ((TextView) edit.findViewById(ViewIds.dataName)).getText().toString());
        ((EditText) edit.findViewById(ViewIds.inputText)).setText("Muster");
        // OK writes the typed text back into the field.
        confirm();
        assertEquals("Muster", text(policy, ViewIds.insurancePolicyUserSurname));
        assertFalse(policy.isFinishing());
    }

    @Test
    public void scannedQrCodeDownloadsItsDatabase() throws Exception {
        // a venue database on a server of this machine; its QR code holds the download link
        HttpServer server = serve(VenueDb.create(tmp.getRoot()));
        try {
            // the venue in the map screen, its room selected: the card's info button opens the info sheet
            GenericLbsApp map = scanVenue(server);
            assertEquals(VenueDb.ROOM, map.getCurrentPoi().getLabel());
            // The info button is looked up inside the gallery, so the card's button is found and
            // not another view with the same id.
            tap(map.findViewById(ViewIds.poiGallery).findViewById(ViewIds.poiActionShowPoiInfo), false);
            show("info sheet", map);

            // the questions tab's quiz button
            tab(map, ResourceIds.questions_tab_indicator);
            tap(map.findViewById(ViewIds.quizBtnPanel), false);
            IntentForResult request = next(PoiQuestionsQuiz.class);
            Activity quiz = build(PoiQuestionsQuiz.class, request.intent);
            show("questions quiz", quiz);
            // The quiz headline is the room's label followed by " - Quiz".
            assertEquals(VenueDb.ROOM + " - Quiz", text(quiz, ViewIds.headlinePoiLabel));
            tap(quiz.findViewById(ViewIds.btnCloseFrame), false);
            answer(map, request, quiz);

            // the forms tab's "new form": the form space syncs, then a new entry of the room's form opens
            tab(map, ResourceIds.forms_tab_indicator);
            tap(map.findViewById(ViewIds.newFormBtnPanel), false);
            request = next(FormSpaceManagement.class);
            Activity space = build(FormSpaceManagement.class, request.intent);
            show("form space", space);
            answer(map, request, space);
            request = next(PoiFormInput.class);
            Activity form = build(PoiFormInput.class, request.intent);
            show("form", form);
            assertEquals(View.GONE, form.findViewById(ViewIds.inputNotAllowedGuard).getVisibility()); // open to fill in
            tap(form.findViewById(ViewIds.saveButton), false);
            // Saving does not finish the form at once. answer() asserts that the form is
            // finishing, so the test waits for that first.
            await("form saved", form::isFinishing);
            answer(map, request, form);
        } finally {
            // The server stops even when an assertion fails, so its port and thread do not outlive
            // the test.
            server.stop(0);
        }
    }

    @Test
    public void venueMapScreenMenuPositionsByGpsAndSavesAScreenshot() throws Exception {
        HttpServer server = serve(VenueDb.create(tmp.getRoot()));
        try {
            GenericLbsApp map = scanVenue(server);
            // the phone's GPS is on; the options menu offers positioning and the service menu
            LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            // The location manager reports GPS as enabled, which the options menu and the sensor
            // chooser read.
            shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            RoboMenu menu = new RoboMenu(map);
            // The menu is built by calling the screen's own callbacks, in the platform's order:
            // create, then prepare.
            map.onCreateOptionsMenu(menu);
            map.onPrepareOptionsMenu(menu);
            StringBuilder entries = new StringBuilder("== options menu of the map screen");
            for (int i = 0; i < menu.size(); i++) {
                entries.append("\n  * ").append(menu.getItem(i).getTitle());
            }
            System.out.println(entries);

            // "positioning": the sensor chooser asks for the position permission, then offers GPS / network
            shadowOf(map).clickMenuItem(menu.findMenuItem(app.getString(ResourceIds.positioning)).getItemId());
            show("sensor chooser", map);
            // the chooser opens over the app's question for that permission: back closes it, then the question is answered
            ShadowAlertDialog.getLatestAlertDialog().cancel();
            grant(map);
            show("sensor chooser with the position permission", map);
            // choose() waits until a list dialog shows this entry, then clicks it.
            choose(app.getString(ResourceIds.google_network_positions));
            // The fix lies in zone 33U, and it carries the current time and an accuracy of 5 m.
            android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(48.2083);
            fix.setLongitude(16.3739);
            fix.setAccuracy(5);
            fix.setTime(System.currentTimeMillis());
            shadowOf(locations).simulateLocation(fix);
            idle();
            show("map screen with the GPS position", map);
            UtmCoordinate expected = new UtmCoordinate(48.2083, 16.3739);
            // The expected easting and northing come from converting the same latitude and
            // longitude, within 1 cm.
            assertEquals(expected.getEasting(), map.getLatestPosition().getEasting(), 0.01);
            assertEquals(expected.getNorthing(), map.getLatestPosition().getNorthing(), 0.01);

            // "service menu" -> "save screenshot": the navigation view is saved as a PNG, the toast names it
            shadowOf(map).clickMenuItem(menu.findMenuItem(app.getString(ResourceIds.service_menu)).getItemId());
            idle();
            show("service menu", map);
            draw(map); // the screen as the system draws it, its layers up to date; the screenshot draws it once more
            // The screenshot entry sits in the service menu's list dialog.
            choose(app.getString(ResourceIds.save_screenshot));
            String saved = app.getString(ResourceIds.saved_to);
            // Before any toast the text is null. String.valueOf turns that into "null", so the
            // wait keeps polling instead of throwing.
            await("the screenshot", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(saved));
            // The toast text after the saved_to prefix is the file's path.
            File png = new File(ShadowToast.getTextOfLatestToast().substring(saved.length()));
            System.out.println("== screenshot: " + png + " (" + png.length() + " bytes)");
            assertTrue(png.getName().endsWith(".png") && png.length() > 0);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void tracksTileSelectsAScannedDatabaseAndOpensItsMapPictures() throws Exception {
        HttpServer server = serve(VenueDb.create(tmp.getRoot()));
        try {
            BELTAVIOLbsAppLauncher launcher = startApp(true);
            tap(launcher.findViewById(ViewIds.predefined_app_grid), "Tracks", false);
            final TracksActivity tracks = (TracksActivity) build(TracksActivity.class, next(TracksActivity.class).intent);
            // The service the tracks screen asked for is only recorded. The test creates it and
            // delivers its start command itself.
            Intent started = shadowOf(app).getNextStartedService();
            service = Robolectric.buildService(BackgroundService.class, started).create().startCommand(0, 1);
            // no database named: the backend offers the selection, whose first entry scans a QR code
            choose(app.getString(ResourceIds.scan_download_qr_string));
            show("tracks with the database selection", tracks);
            // This grants the permission the scan asks for. The scan request is then read from the
            // tracks screen's queue.
            grant(tracks);
            IntentForResult scan = next(CaptureActivity.class);
            // No scanner is built here. The scanned link comes back as the capture result, with
            // the same extras the scanner uses.
            shadowOf(tracks).receiveResult(scan.intent, Activity.RESULT_OK,
                    new Intent().putExtra("SCAN_RESULT", link(server)).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
            idle();
            IntentForResult download = next(DbDownloader.class);
            Activity downloader = build(DbDownloader.class, download.intent);
            // The downloader finishes by itself once the file has arrived, and only then is its
            // result handed back.
            await("the download", downloader::isFinishing);
            answer(tracks, download, downloader);
            choose("venue"); // the selection names a database it has not read yet by its file
            // the venue's plan replaces the splash screen
            await("the venue in the tracks screen", () -> tracks.getCurrentScreen() != null
                    && !tracks.getNavigationView().splashScreenLayout.isVisible());
            show("tracks screen", tracks);
            // "Hall" is the name of the screen in the served venue database.
            assertEquals("Hall", tracks.getCurrentScreen().getProperties().getName());

            // the manage-data button opens the layer whose maps button offers the Google and the OSM map picture
            tap(tracks.findViewById(Id.buttonManageDataContext), false);
            View maps = tracks.findViewById(Id.mapsButton);
            // The maps button gets its listener only once the layer is ready, so the tap waits for
            // that.
            await("the maps button", maps::hasOnClickListeners);
            for (Class<? extends Activity> picture : Arrays.asList(GoogleMapsActivity.class, OSMActivity.class)) {
                tap(maps, false);
                idle();
                // Item 0 of the dialog is the Google map picture and item 1 the OSM one, matching
                // the loop's order.
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(picture == GoogleMapsActivity.class ? 0 : 1);
                idle();
                IntentForResult request = next(picture);
                Activity map = build(picture, request.intent);
                show("map picture", map);
                // Back finishes the map picture, which answer() requires.
                map.onBackPressed();
                answer(tracks, request, map);
            }
            assertFalse(tracks.isFinishing());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void userDatabaseGetsLabelAndIconAndIsDeleted() throws Exception {
        BELTAVIOLbsAppLauncher launcher = startApp(true);
        File db = createUserDb(launcher, "Short-lived db");
        IntentForResult request = details(launcher, db);
        Activity details = build(DatabaseDetailsInput.class, request.intent);
        show("database details (existing)", details);
        type(details, ViewIds.label, "Renamed db");
        // the icon: the camera app of the device (none in Robolectric: one is registered) takes a picture
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // With this ResolveInfo registered, the image capture intent resolves to an activity, so
        // the details screen can start it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        tap(details.findViewById(ViewIds.icon), false);
        idle();
        // This reads the queue directly instead of calling next(). The capture intent names only
        // an action, while next() compares a component class name.
        IntentForResult capture = shadowOf(details).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Bitmap photo = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        // The bitmap travels in the "data" extra, where a capture result carries its thumbnail.
        shadowOf(details).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        idle();
        // A width of 48 shows that the icon now displays the returned photo.
        assertEquals(48, ((BitmapDrawable) ((ImageView) details.findViewById(ViewIds.icon)).getDrawable()).getBitmap().getWidth());
        tap(details.findViewById(ViewIds.saveButton), false);
        answer(launcher, request, details);
        // Pause and resume run the launcher's own resume path, as when it comes back to the front.
        resume(launcher);
        await("the new label in the launcher", () -> listed(launcher.findViewById(ViewIds.scanned_app_grid), "Renamed db"));

        request = details(launcher, db);
        details = build(DatabaseDetailsInput.class, request.intent);
        show("database details (renamed)", details);
        assertEquals("Renamed db", text(details, ViewIds.label));
        // Delete asks first. confirm() presses OK, and the details screen then finishes with its
        // result.
        tap(details.findViewById(ViewIds.deleteButton), false);
        confirm();
        answer(launcher, request, details);
        assertFalse(db.exists());
        resume(launcher);
        // With its only user database deleted, the launcher hides the whole private section.
        assertEquals(View.GONE, launcher.findViewById(ViewIds.private_apps_section).getVisibility());
    }

    /**
     * Starts the app as the home screen does, answers the storage permission and the terms, and
     * returns the launcher it reaches (null when the terms are declined).
     */
    private BELTAVIOLbsAppLauncher startApp(boolean acceptTerms) throws Exception {
        assertTrue(app instanceof BELTAVIOApp);
        // This is the intent the home screen uses. The manifest must name LaunchSplashscreen as
        // the launcher activity.
        Intent home = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LaunchSplashscreen.class.getName(), home.getComponent().getClassName());
        Activity splash = build(LaunchSplashscreen.class, home);
        show("splash", splash);
        // This grants the storage permission the splash screen asks for before it shows the terms.
        grant(splash);

        IntentForResult termsRequest = next(AppTermsOfUseActivity.class);
        Activity terms = build(AppTermsOfUseActivity.class, termsRequest.intent);
        // the page loads (Robolectric's WebView renders no HTML: its client hears of the loaded
        // page from here, and the page is as long as a text of three screens)
        WebView page = terms.findViewById(IdResources.termsOfUseWebview);
        // A page three screens tall gives the scroll view room to scroll. The accept button is
        // expected to appear only at its end.
        page.getLayoutParams().height = 3 * terms.getWindow().getDecorView().getHeight();
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        // Half a second of main-looper time lets the work posted by the page load run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        show("terms of use", terms);
        View accept = terms.findViewById(IdResources.acceptTermsOfUseButton);
        // Accept must stay hidden until the terms have been read to the end.
        assertFalse(accept.isShown());
        if (acceptTerms) {
            // the user reads to the end of the terms; then they offer accept
            View scroll = terms.findViewById(IdResources.termsScrollView);
            // Each swipe moves the content up by nearly the view's height. After ten swipes
            // without the button appearing, the tap below fails its shown check.
            for (int i = 0; i < 10 && !accept.isShown(); i++) {
                swipeUp(scroll);
            }
            show("terms of use at their end", terms);
        }
        tap(acceptTerms ? accept : terms.findViewById(IdResources.declineTermsOfUseButton), false);
        // The terms' result goes to the splash screen, which started them.
        answer(splash, termsRequest, terms);
        if (!acceptTerms) {
            // No launcher follows a decline, so last stays at the splash screen for the caller's
            // check.
            last = splash;
            return null;
        }
        Activity launcher = build(BELTAVIOLbsAppLauncher.class, next(BELTAVIOLbsAppLauncher.class).intent);
        // The splash screen ends once it has started the launcher.
        assertTrue(splash.isFinishing());
        show("launcher", launcher);
        return (BELTAVIOLbsAppLauncher) launcher;
    }

    /**
     * Starts the app, scans the QR code of the served venue, downloads it and opens it in the map
     * screen.
     */
    private GenericLbsApp scanVenue(HttpServer server) throws Exception {
        String link = link(server);
        BELTAVIOLbsAppLauncher launcher = startApp(true);
        Activity add = addDatabase(launcher);
        tap(add.findViewById(ViewIds.addDatabaseFunctionList), app.getString(ResourceIds.scan_download_qr_string), false);
        IntentForResult scan = next(CaptureActivity.class);
        // The scanner is asked for by action, and the assertion pins that action's name.
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        Activity scanner = build(CaptureActivity.class, scan.intent);
        assertTrue(scanner.isFinishing());
        // the stand-in has no camera and scans nothing: the result is the scanner's answer
        shadowOf(launcher).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", link).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        // build() made the scanner last. The download is started by the launcher, so last must
        // point back at it.
        last = launcher;
        IntentForResult download = next(DbDownloader.class);
        // The scanned link reaches the downloader unchanged.
        assertEquals(link, download.intent.getStringExtra("download_data_string"));
        Activity downloader = build(DbDownloader.class, download.intent);
        show("database download", downloader);
        await("the download", downloader::isFinishing);
        answer(launcher, download, downloader);
        resume(launcher);
        // The launcher reads the downloaded file in the background, so the tile appears only after
        // a wait.
        await("the scanned database in the launcher", () -> listed(launcher.findViewById(ViewIds.scanned_app_grid), VenueDb.NAME));
        show("launcher with the scanned database", launcher);
        assertFalse("the meta-data dialog closes once the database is read", ShadowDialog.getLatestDialog().isShowing());
        // openDb compares only the file's name with the intent's extra, so a bare relative File is
        // enough here.
        return openDb(launcher, new File("venue.h2.db"));
    }

    /** An HTTP server of this machine that serves the database file under /dbs/. */
    private static HttpServer serve(File db) throws Exception {
        // The file is read once, and every request gets the same bytes.
        final byte[] served = Files.readAllBytes(db.toPath());
        // Port 0 lets the system choose a free port, which link() reads back later.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context matches request paths that begin with this path, and the link from link()
        // must fall under it.
        server.createContext("/dbs/" + db.getName(), exchange -> {
            // The exact length is sent, so the client knows where the body ends.
            exchange.sendResponseHeaders(200, served.length);
            // Closing the body stream ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(served);
            }
        });
        server.start();
        return server;
    }

    /** The download link of the served database, as its QR code holds it. */
    private static String link(HttpServer server) {
        // The port is the one bound in serve(), read from the server's address.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/dbs/venue";
    }

    /** Waits for the backend's database selection and picks the entry with that text. */
    private static void choose(String entry) throws Exception {
        // A one-element array lets the lambda change the index. -1 means not found.
        final int[] position = {-1};
        // The entries seen in the latest poll, added to the error if the entry never shows.
        final StringBuilder shown = new StringBuilder();
        try {
            await("the database selection with " + entry, () -> {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // The adapter is null when no alert dialog exists, when it is not showing, or when
                // it has no list.
                Adapter adapter = dialog == null || !dialog.isShowing() ? null : dialog.getListView() == null ? null : dialog.getListView().getAdapter();
                shown.setLength(0);
                for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                    shown.append(adapter.getItem(i)).append('|');
                    // A match found in one poll stays found. When several entries match, the last
                    // one wins.
                    position[0] = entry.equals(String.valueOf(adapter.getItem(i))) ? i : position[0];
                }
                return position[0] >= 0;
            });
        } catch (AssertionError e) {
            // The rethrown error names every entry the dialog showed, which points to a wrong text
            // or a wrong dialog.
            throw new AssertionError(e.getMessage() + "; shown: " + shown);
        }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position[0]);
        idle();
    }

    /** Launcher function "add": AddDatabase with its camera permission. */
    private Activity addDatabase(BELTAVIOLbsAppLauncher launcher) throws Exception {
        // "add" is found by its text in the launcher's function list.
        tap(launcher.findViewById(ViewIds.launchFunctionList), app.getString(ResourceIds.add_beltavio_app), false);
        Activity add = build(AddDatabase.class, next(AddDatabase.class).intent);
        grant(add);
        show("add database", add);
        return add;
    }

    /** A long tap on the user database's tile asks for its details screen. */
    private IntentForResult details(BELTAVIOLbsAppLauncher launcher, File db) throws Exception {
        // A null entry means the first tile. Holding makes the tap a long tap.
        tap(launcher.findViewById(ViewIds.scanned_app_grid), null, true);
        IntentForResult request = next(DatabaseDetailsInput.class);
        // The request must carry the absolute path of the database file.
        assertEquals(db.getAbsolutePath(), request.intent.getStringExtra(DatabaseDetailsInput.filePathExtraKey));
        return request;
    }

    /** Launcher function "add", AddDatabase "create new", DatabaseDetailsInput: label and save. */
    private File createUserDb(BELTAVIOLbsAppLauncher launcher, String label) throws Exception {
        Activity add = addDatabase(launcher);
        tap(add.findViewById(ViewIds.addDatabaseFunctionList), app.getString(ResourceIds.create_new_db), false);
        // "create new" hands over to the details screen and finishes AddDatabase at once.
        assertTrue(add.isFinishing());

        IntentForResult request = next(DatabaseDetailsInput.class);
        Activity details = build(DatabaseDetailsInput.class, request.intent);
        show("database details (new)", details);
        type(details, ViewIds.label, label);
        tap(details.findViewById(ViewIds.saveButton), false);
        // Save must end with RESULT_OK. The result intent names the new file's path.
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        File db = new File(shadowOf(details).getResultIntent().getStringExtra(DatabaseDetailsInput.filePathExtraKey));
        answer(launcher, request, details);
        // Unlike resume(), no idle follows, so the draw below sees the grid before its queued work
        // runs.
        controllers.get(launcher).pause().resume();
        // drawn as it comes back, before its new tile is laid out, the grid keeps its scroll to that tile
        AdapterView<?> grid = launcher.findViewById(ViewIds.scanned_app_grid);
        // The canvas has a fixed size of 320 by 470. Only the draw calls matter, not the picture.
        Canvas screen = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        grid.draw(screen);
        idle();
        // the launcher reads the new database's name and icon in the background, then shows it
        await("the label in the launcher", () -> listed(grid, label));
        grid.draw(screen);
        // The new tile is expected to be the grid's first child, and selected.
        assertTrue("the new tile is selected", grid.getChildAt(0).isSelected());
        show("launcher with the new user database", launcher);
        // The database is opened again outside the app to read the stored app name. It is closed
        // and reset even when the assertion fails.
        CadmsDB opened = CadmsDB.open(db, UUID.randomUUID());
        try {
            assertEquals(label, AppText.findByType(AppTextFunction.TYPE.APP_NAME).getText());
        } finally {
            opened.close();
            CadmsDB.reset();
        }
        return db;
    }

    /** Taps the user database tile; the map screen starts with it, and its backend service. */
    private GenericLbsApp openDb(BELTAVIOLbsAppLauncher launcher, File db) throws Exception {
        // A tap on the first tile of the scanned grid opens that database.
        tap(launcher.findViewById(ViewIds.scanned_app_grid), null, false);
        Intent intent = next(GenericLbsApp.class).intent;
        // The map screen is told which database to load by file name only.
        assertEquals(db.getName(), intent.getStringExtra("DbToLoadName"));
        final GenericLbsApp map = (GenericLbsApp) build(GenericLbsApp.class, intent);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the started service, so it is created here and given its start
        // command.
        service = Robolectric.buildService(BackgroundService.class, started).create().startCommand(0, 1);
        // The wait ends either way, and the assertion after it turns a screen that gave up into a
        // clear failure.
        await("the map screen of " + db.getName(), () -> map.isFinishing() || (map.getCurrentScreen() != null && map.getRootPoi() != null));
        assertFalse(map.isFinishing());
        show("map screen", map);
        View skip = map.findViewById(ViewIds.splashScreenProgressInfoText);
        // The intro's skip becomes clickable only once the intro is ready.
        await("the app intro to offer a skip", skip::hasOnClickListeners);
        tap(skip, false);
        await("the app intro to close", () -> !skip.isShown());
        show("map screen without the intro", map);
        return map;
    }

    /**
     * Builds the activity through its full start-up and makes it last, so the next started
     * activity is read from its queue.
     */
    private Activity build(Class<? extends Activity> cls, Intent intent) {
        // setup() runs create, start, postCreate, resume and visible in turn.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        last = controller.get();
        controllers.put(last, controller);
        // Work the new screen posted during start-up runs before the test goes on.
        idle();
        return last;
    }

    /** The next activity the code started (waits while the app works in the background). */
    private IntentForResult next(Class<? extends Activity> expected) throws Exception {
        // A one-element array lets the lambda hand the started intent out.
        final IntentForResult[] started = new IntentForResult[1];
        await(expected.getSimpleName(), () -> {
            // Each poll takes one entry off the queue. Permission requests are taken and passed
            // over, since grant() answers them.
            started[0] = shadowOf(last).getNextStartedActivityForResult();
            // the system's permission screen (asked through requestPermissions) is answered in grant()
            return started[0] != null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started[0].intent.getAction());
        });
        // The intent's text is the message, so an unexpected screen or an intent without a
        // component is shown in full on failure.
        assertEquals(started[0].intent.toString(), expected.getName(), started[0].intent.getComponent() == null ? null : started[0].intent.getComponent().getClassName());
        return started[0];
    }

    /** The finished activity's result goes back to the activity that asked for it. */
    private void answer(Activity to, IntentForResult request, Activity from) {
        // Only a finished screen has its final result.
        assertTrue(from.isFinishing());
        // Result code and data go to the requester under the same request intent, so its
        // onActivityResult gets the request code it used.
        shadowOf(to).receiveResult(request.intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        // From here on, next() reads the requester's queue.
        last = to;
        idle();
    }

    /** The app's own permission dialog is confirmed, the permission granted and reported back. */
    private void grant(Activity activity) {
        // The idle lets the app's explanation dialog appear, and confirm() then presses its OK.
        idle();
        confirm();
        // The request the activity made after that OK gives the permission names and request code
        // to answer.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // The result goes to the activity's own callback, as the system would send it.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
    }

    /**
     * Runs the activity's pause and resume, then lets the work this posts run.
     */
    private void resume(Activity activity) {
        controllers.get(activity).pause().resume();
        idle();
    }

    /** Taps the label, types into the app's edit dialog and confirms it. */
    private static void type(Activity activity, int labelId, String text) {
        // A tap on the field opens the app's edit dialog for it.
        tap(activity.findViewById(labelId), false);
        idle();
        // The dialog the tap opened is the latest alert dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(ViewIds.inputText)).setText(text);
        confirm();
    }

    /** Presses OK on the dialog on top (its listener runs through the main looper). */
    private static void confirm() {
        idle();
        AlertDialog top = null;
        // Among the shown dialogs, the last one still showing that is an AlertDialog is taken as
        // the top one.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            top = dialog.isShowing() && dialog instanceof AlertDialog ? (AlertDialog) dialog : top;
        }
        // The positive button is tapped like any other view, so its listener runs through the main
        // looper.
        tap(top.getButton(DialogInterface.BUTTON_POSITIVE), false);
        idle();
    }

    /** Taps (or holds) the row of the entry with that text, or of the first entry for null, where the list shows it. */
    private static void tap(View list, String entry, boolean hold) {
        AdapterView<?> view = (AdapterView<?>) list;
        // An AdapterView has children only for the rows on screen, so the child index is the
        // position minus the first visible position.
        tap(view.getChildAt(position(view, entry) - view.getFirstVisiblePosition()), hold);
    }

    /** Taps the info sheet's tab title with that text in the tab strip. */
    private static void tab(Activity screen, int title) {
        ViewGroup strip = screen.findViewById(ViewIds.poiDetailsTabStrip);
        for (int i = 0; i < strip.getChildCount(); i++) {
            View child = strip.getChildAt(i);
            // Tab titles are compared trimmed, with the resource text.
            if (child instanceof TextView && ((TextView) child).getText().toString().trim().equals(screen.getString(title))) {
                // The frames let the tab switch finish before the caller reads the new tab.
                tap(child, false);
                frames(strip.getRootView());
                return;
            }
        }
        // The error names the title that was missing.
        throw new AssertionError(screen.getString(title) + " is not in the tab strip");
    }

    /** A finger taps the view where it is shown, scrolled to first (held for a long tap). */
    private static void tap(View view, boolean hold) {
        // The message names the view, which must exist and be visible with all its parents.
        assertTrue(view + " is shown", view != null && view.isShown());
        // Scrolling parents bring the view into sight at once, with no animation.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        // The frames let any scroll settle, so the position read next is final.
        frames(view.getRootView());
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        // A touch outside the root's bounds would reach no view, so that fails here with the
        // view's name.
        assertTrue(view + " is in the window", x >= 0 && y >= 0 && x < view.getRootView().getWidth() && y < view.getRootView().getHeight());
        // Down and up share this down time, so the platform treats them as one gesture.
        long down = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // A hold lasts the tap timeout, plus the long-press timeout, plus 100 ms, which starts the
        // long press. A plain tap lasts 50 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(hold ? ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100 : 50));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // After the up event, the click and the work the platform posts after a tap run before the
        // caller continues.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + 100));
    }

    /**
     * The frames the system draws meanwhile (Robolectric draws none): scroll animations come to
     * their end, and views do what they do as they draw.
     */
    private static void frames(View root) {
        // Two rounds of 300 ms each give scroll animations time to end. Each round draws once.
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            // The bitmap has the root's size, and a root not yet laid out with zero width or
            // height makes createBitmap throw.
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    /** A finger drags the view's content up by nearly its height. */
    private static void swipeUp(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The drag runs from 10 px above the view's bottom to 10 px below its top.
        swipe(view, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() - 10, at[1] + 10);
    }

    /** A finger on the view at x moves from one height to another (all in the window). */
    private static void swipe(View view, float x, float from, float to) {
        // Ten moves at 50 ms steps, then the up at 550 ms. From 400 to 0, the moves pass 360, 320,
        // and so on down to 0.
        long down = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, from, 0));
        for (int i = 1; i <= 10; i++) {
            view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down + 50 * i, MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 10, 0));
        }
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down + 550, MotionEvent.ACTION_UP, x, to, 0));
        // The frames let any fling or scroll animation the swipe started finish.
        frames(view.getRootView());
        // a frame also tells the tree's scroll listeners (ViewRootImpl.draw, which Robolectric's
        // window, having no surface, never runs)
        ReflectionHelpers.callInstanceMethod(view.getViewTreeObserver(), "dispatchOnScrollChanged");
        idle();
    }

    /** The position of the entry with that text, or 0 for null. */
    private static int position(AdapterView<?> view, String entry) {
        // Null picks position 0 without searching, so the loop below never calls equals on a null
        // entry.
        int position = entry == null ? 0 : -1;
        // The loop stops at the first match.
        for (int i = 0; i < view.getAdapter().getCount() && position < 0; i++) {
            position = entry.equals(String.valueOf(view.getAdapter().getItem(i))) ? i : -1;
        }
        // The message names the entry. Null with an empty adapter also fails here.
        assertTrue(entry + " is listed", position >= 0 && position < view.getAdapter().getCount());
        return position;
    }

    /** True if the list is shown and holds that entry (any entry for null). */
    private static boolean listed(View list, String entry) {
        Adapter adapter = ((AdapterView<?>) list).getAdapter();
        boolean found = false;
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Null counts any item, so an empty adapter gives false.
            found |= entry == null || entry.equals(String.valueOf(adapter.getItem(i)));
        }
        // A list holding the entry still counts only while it is shown.
        return found && list.isShown();
    }

    /**
     * Reads the text of the TextView with that id on the screen.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Prints a screen (see print) and saves its picture, and that of the dialog on top, under target/screens. */
    private static void show(String screen, Activity activity) {
        Dialog dialog = print(screen, activity);
        ScreenPicture.save(activity, screen);
        // The dialog is saved only when print() found one showing.
        if (dialog != null) {
            ScreenPicture.save(dialog.getWindow().getDecorView(), screen + " dialog");
        }
    }

    /** Prints the title, the visible texts, list entries and the dialog on top of a screen; returns that dialog. */
    private static Dialog print(String screen, Activity activity) {
        // Queued work runs first, so the printout shows the settled screen.
        idle();
        StringBuilder out = new StringBuilder("== " + screen + " (" + activity.getClass().getSimpleName() + ")");
        out.append(" title: ").append(activity.getTitle());
        texts(activity.getWindow().getDecorView(), out);
        // Only the latest dialog is considered, and only while it shows.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("\n  dialog:");
            texts(dialog.getWindow().getDecorView(), out);
        } else {
            dialog = null;
        }
        System.out.println(out);
        return dialog;
    }

    /**
     * Appends the texts under the view, depth first, to out.
     */
    private static void texts(View view, StringBuilder out) {
        // A view that is not visible hides its whole subtree, which is not printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString().replace('\n', ' ');
            // Buttons are printed in brackets, to tell them apart from labels.
            out.append("\n  ").append(view instanceof Button ? "[" + text + "]" : text);
        }
        // Adapter views print every adapter item, including rows off screen, and their child views
        // are not visited.
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                out.append("\n  * ").append(adapter.getItem(i));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Draws the map screen as the system does (Robolectric does not); its layers update as they draw. */
    private static boolean draw(GenericLbsApp map) {
        // The overlays are reset first, so the draw brings the layers up to date.
        map.resetOverlays().draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
        return true;
    }
}
