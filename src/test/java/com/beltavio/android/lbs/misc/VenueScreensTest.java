package com.beltavio.android.lbs.misc;

import static com.beltavio.android.lbs.ScreenTest.idle;
import static com.beltavio.android.lbs.misc.EmergencyTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import at.ixdavan.bauinf.db.Picture;
import at.ixdavan.bauinf.db.PictureInfo;
import at.ixdavan.bauinf.utils.ApplicationState;
import at.ixdavan.bauinf.utils.ConfigRegistry;
import at.ixdavan.bauinf.utils.UtmCoordinate;

import com.beltavio.android.app.ScreenPicture;
import com.beltavio.android.app.VenueDb;
import com.beltavio.android.backend.BackendReset;
import com.beltavio.android.backend.BackgroundService;
import com.beltavio.android.backend.PositioningActivity;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.utils.imageloader.ImageListAdapter;
import com.beltavio.android.lbs.ResourceIds;
import com.beltavio.android.lbs.ScreenTest;
import com.beltavio.android.lbs.ViewIds;
import com.beltavio.android.lbs.views.layers.interaction.ezm.AboutLbsMigrosActivity;
import com.beltavio.android.lbs.views.layers.interaction.generic.AboutLbsGenericActivity;
import com.beltavio.android.maps.google.GoogleMapsActivity;
import com.beltavio.android.maps.osm.OSMActivity;
import com.beltavio.android.resources.Id;
import com.beltavio.android.tracks.TracksActivity;
import com.beltavio.android.tracks.views.BELTAVIOTracksViewController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The tracks screen with a venue database and its backend, and the screens started on top of it:
 * the Google and OSM map pictures (from the manage-data layer's map chooser) saved into the
 * database as georeferenced pictures; the about screens (they read the open database).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ZoomButtonsOfTest.class, GeocoderOfTest.class})
public class VenueScreensTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ServiceController<BackgroundService> service;
    private TracksActivity tracks;

    @Before
    public void startTracksScreen() throws Exception {
        // what earlier tests may have left: the service, the database and its caches
        BackendReset.shutDownAndClear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // no network: the OSM tiles are not fetched
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AppHelper.setup(Robolectric.buildActivity(Activity.class).setup().get(), "BELTAVIO", "BELTAVIO", "", "0", "0", "0", "0");
        ConfigRegistry.getConfig("General").setProperty("db_install_dir", tmp.getRoot().getAbsolutePath());
        ConfigRegistry.getConfig("General").setProperty("downloaded_maps_dir", tmp.newFolder("maps").getAbsolutePath());
        ConfigRegistry.getConfig("General").setProperty("allow_online_maps_download", "true");

        VenueDb.create(tmp.getRoot());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TracksActivity.class)
                .putExtra(PositioningActivity.DB_TO_LOAD_NAME, "venue");
        tracks = Robolectric.buildActivity(TracksActivity.class, intent).setup().get();
        service = Robolectric.buildService(BackgroundService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        // the screen is shown once its loaded plan replaces the splash screen
        ScreenTest.await("the tracks screen", () -> tracks.getCurrentScreen() != null && !tracks.getNavigationView().splashScreenLayout.isVisible());
    }

    @After
    public void stopBackend() {
        if (service != null) {
            service.destroy();
        }
        ApplicationState.reset();
    }

    /** One start of the tracks screen (its backend keeps static state) for all screens on top of it. */
    @Test
    public void tracksScreenWithMapPicturesAndAboutScreens() throws Exception {
        assertEquals("Hall", tracks.getCurrentScreen().getProperties().getName());
        assertTrue(tracks.getNavigationView() instanceof BELTAVIOTracksViewController);
        ScreenPicture.save(tracks, "tracks screen");
        // the venue's track, picked from the service menu's tours, is drawn as a line through its corners
        // the options menu as the system prepares it before it shows it, and the user's choice in it
        tracks.invalidateOptionsMenu();
        android.view.Menu options = shadowOf(tracks).getOptionsMenu();
        tracks.onPrepareOptionsMenu(options);
        int service = 0;
        while (!AppHelper.getStringRes(ResourceIds.service_menu).equals(options.getItem(service).getTitle().toString())) {
            service++;
        }
        shadowOf(tracks).clickMenuItem(options.getItem(service).getItemId());
        idle();
        ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
        int tours = 0;
        while (!AppHelper.getStringRes(ResourceIds.available_tours).equals(((ImageListAdapter) menu.getAdapter()).getName(tours))) {
            tours++;
        }
        ScreenTest.press(menu.getChildAt(tours - menu.getFirstVisiblePosition()));
        menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
        ScreenTest.press(menu.getChildAt(1 - menu.getFirstVisiblePosition()));
        assertEquals(VenueDb.TRACK, tracks.getSelectedTour().getLabel());
        ScreenPicture.assertRouteDrawn(ScreenPicture.save(tracks.getNavigationView(), "tracks map with the track"),
                tracks.getNavigationView(), VenueDb.TRACK_CORNERS);
        ScreenTest.press(tracks.findViewById(Id.buttonManageDataContext));
        ScreenPicture.save(tracks, "tracks screen with the manage-data layer");

        GoogleMapsActivity google = (GoogleMapsActivity) openMapPicker(0, GoogleMapsActivity.class);
        // the Maps v1 stand-in draws no tiles: the picture holds the download area the user shows on it
        google.findViewById(Id.rectButton).performClick();
        Picture picture = saveScreenshot(google, "Google hall", GoogleMapsActivity.LOADED_GOOGLE_PIC_EXTRA);
        assertTrue(picture.getDescription().endsWith("Google hall"));

        OSMActivity osm = (OSMActivity) openMapPicker(1, OSMActivity.class);
        picture = saveScreenshot(osm, "OSM hall", OSMActivity.LOADED_PIC_RESULT);
        assertEquals("OSM: OSM hall", picture.getDescription());
        // with all items shown, a long press on the OSM picture's row, Delete and Yes remove that picture only
        ScreenTest.press(tracks.findViewById(Id.checkBoxShowAll));
        List<String> rows = rows();
        ListView found = tracks.findViewById(Id.listView);
        ScreenTest.press(found.getChildAt(rows.indexOf("OSM hall") - found.getFirstVisiblePosition()), true);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        press(DialogInterface.BUTTON_POSITIVE);
        rows.remove("OSM hall");
        assertEquals(rows, rows());
        for (PictureInfo info : ApplicationState.getDatabase().searchPictureInfos(null)) {
            assertFalse(info.getLabel().equals("OSM hall"));
        }
        // a maps folder that cannot be written: no picture is returned, the screen stays for another try
        ConfigRegistry.getConfig("General").setProperty("downloaded_maps_dir", tmp.newFile("full").getAbsolutePath());
        osm = (OSMActivity) openMapPicker(1, OSMActivity.class);
        osm.findViewById(Id.centerButton).performClick();
        osm.findViewById(Id.screenshotButton).performClick();
        idle();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("OSM park");
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(osm.isFinishing());
        tracks.findViewById(Id.cancelButton).performClick();
        idle();
        ScreenPicture.save(tracks, "tracks screen with the OSM picture");

        aboutScreensShowTheAppAndItsDatabase();
        assertFalse(tracks.isFinishing());
    }

    private void aboutScreensShowTheAppAndItsDatabase() throws Exception {
        // the map screen's menu starts its about screen (LbsActivity.showPreferences)
        Activity about = Robolectric.buildActivity(AboutLbsGenericActivity.class,
                new Intent(AppHelper.getContext(), AboutLbsGenericActivity.class)).setup().get();
        idle();
        assertEquals(AppHelper.getStringRes(ResourceIds.about_lbs_generic),
                shadowOf((WebView) about.findViewById(ViewIds.aboutWebView)).getLastLoadDataWithBaseURL().data);
        assertTrue(EmergencyTest.text(about, ViewIds.appIdentificationString).startsWith("App: '"));
        about.findViewById(ViewIds.appIdentificationString).performClick();
        idle();
        String info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(info, info.contains("Loaded Db-Filename 'venue"));
        about.findViewById(ViewIds.facebookButton).performClick();
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(AppHelper.getStringRes(ResourceIds.about_facebook_url), link.getDataString());
        about.findViewById(ViewIds.btnCloseFrame).performClick();
        assertTrue(about.isFinishing());

        // the Migros variant closes with a downward swipe
        Activity migros = Robolectric.buildActivity(AboutLbsMigrosActivity.class,
                new Intent(AppHelper.getContext(), AboutLbsMigrosActivity.class)).setup().get();
        View layout = migros.findViewById(ViewIds.aboutLayout);
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10, 150, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 10, 300, 0));
        assertTrue(migros.isFinishing());
    }

    /** The names in the manage-data layer's list, without the captions of the groups. */
    private List<String> rows() {
        ListView list = tracks.findViewById(Id.listView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            String item = (String) list.getItemAtPosition(i);
            names.add(item.substring(item.indexOf(" || ") + 4));
        }
        return names;
    }

    private IntentForResult request;

    /** The manage-data layer's maps button, then the chooser's entry: the map screen it starts. */
    private Activity openMapPicker(int entry, Class<? extends Activity> expected) {
        assertTrue(tracks.findViewById(Id.mapsButton).isShown());
        tracks.findViewById(Id.mapsButton).performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        idle();
        request = shadowOf(tracks).getNextStartedActivityForResult();
        assertEquals(expected.getName(), request.intent.getComponent().getClassName());
        Activity map = Robolectric.buildActivity(expected, request.intent).setup().get();
        idle();
        return map;
    }

    /** Screenshot button, the name typed into the dialog, OK: the result and the stored picture. */
    private Picture saveScreenshot(Activity map, String name, String resultKey) throws Exception {
        // the user centres the map on the device's position first
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.2082);
        fix.setLongitude(16.3738);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Address address = new Address(Locale.GERMANY);
        address.setAddressLine(0, "Stephansplatz 1");
        address.setAddressLine(1, "1010 Wien");
        GeocoderOfTest.answer.clear();
        GeocoderOfTest.answer.add(address);
        map.findViewById(Id.centerButton).performClick();
        idle();
        // the search field shows the address of the position, all its lines
        assertEquals("Stephansplatz 1, 1010 Wien", ((EditText) map.findViewById(Id.searchText)).getText().toString());
        ScreenPicture.save(map, name + " screen");
        Bitmap shown = ScreenPicture.save(map.findViewById(Id.mapview), name + " map");
        map.findViewById(Id.screenshotButton).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(map.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        assertEquals(name, shadowOf(map).getResultIntent().getStringExtra(resultKey));
        // the saved picture holds what the map shows (the OSM watermark is written into its lower part)
        Bitmap saved = BitmapFactory.decodeFile(new File(tmp.getRoot(), "maps/" + name.replace(' ', '_') + ".png").getPath());
        assertTrue(ScreenPicture.drawnPixels(saved) > 0);
        for (int y = 0; y < saved.getHeight() / 2; y++) {
            for (int x = 0; x < saved.getWidth(); x++) {
                assertEquals(name + " at " + x + "," + y, shown.getPixel(x, y), saved.getPixel(x, y));
            }
        }
        shadowOf(tracks).receiveResult(request.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        idle();

        Picture picture = null;
        for (PictureInfo info : ApplicationState.getDatabase().searchPictureInfos(null)) {
            if (name.equals(info.getLabel())) {
                picture = ApplicationState.getDatabase().getPicture(info.getPicturesId());
            }
        }
        assertNotNull(name + " is stored", picture);
        assertTrue(picture.hasGeoInformation());
        assertTrue(picture.getWidth() > 0 && picture.getHeight() > 0);
        // the picture's corners enclose the position the map was centred on
        UtmCoordinate centre = new UtmCoordinate(48.2082, 16.3738);
        UtmCoordinate upperLeft = picture.getUpperLeft();
        UtmCoordinate lowerRight = picture.getLowerRight();
        assertTrue(upperLeft + " " + lowerRight, upperLeft.getEasting() < centre.getEasting() && centre.getEasting() < lowerRight.getEasting());
        assertTrue(upperLeft + " " + lowerRight, lowerRight.getNorthing() < centre.getNorthing() && centre.getNorthing() < upperLeft.getNorthing());
        // the tracks screen took the result and shows the picture as its map image
        assertEquals(lowerRight.getEasting() - upperLeft.getEasting(), tracks.getNavigationView().getImageScale(), 0.01);
        return picture;
    }
}
