package com.beltavio.android.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.IpsModel;
import at.ixdavan.bauinf.db.Location;
import at.ixdavan.bauinf.db.Path;
import at.ixdavan.bauinf.db.PathPoint;
import at.ixdavan.bauinf.db.app.AppText;
import at.ixdavan.bauinf.db.app.AppTextFunction;
import at.ixdavan.bauinf.db.poi.PoiCategory;
import at.ixdavan.bauinf.db.poi.FileStore;
import at.ixdavan.bauinf.db.poi.MimeType;
import at.ixdavan.bauinf.db.screen.ScreenProperties;
import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.model.ips.Building;
import at.ixdavan.bauinf.model.ips.Floor;
import at.ixdavan.bauinf.model.ips.Line;
import at.ixdavan.bauinf.model.ips.PointNode;
import at.ixdavan.bauinf.model.ips.RegionNode;
import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.utils.ApplicationState;
import at.ixdavan.bauinf.utils.ConfigRegistry;
import at.ixdavan.bauinf.utils.UtmCoordinate;
import at.ixdavan.bauinf.utils.Vector3D;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.utils.imageloader.ImageListAdapter;
import com.beltavio.android.resources.ResourceIds;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

/** The map screen loads the home screen's location with its floors; the service menu saves a screenshot. */
@RunWith(RobolectricTestRunner.class)
public class NavigationActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ServiceController<BackgroundService> service;
    private ActivityController<NavigationActivity> screenController;
    private Integer imageId;

    @Before
    public void clearStateOfEarlierRuns() {
        // the app's own shutdown, so no service, database or startup state of an earlier test is left
        BackgroundService.shutdown();
        CadmsDB.reset();
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        // leave no open database or startup state to later tests
        BackgroundService.shutdown();
        CadmsDB.reset();
        ApplicationState.reset();
    }

    private static Area square(int id, double h) {
        Area area = new Area(id);
        area.setConstantHeight(h);
        double[][] c = { {0, 0}, {4, 0}, {4, 4}, {0, 4} };
        List<Line> lines = new ArrayList<Line>();
        for (int i = 0; i < 4; i++) {
            Line line = new Line(i + 1);
            line.setNodes(new PointNode(1, c[i][0], c[i][1]), new PointNode(2, c[(i + 1) % 4][0], c[(i + 1) % 4][1]));
            lines.add(line);
        }
        area.setChildren(lines);
        return area;
    }

    /** A venue database: one location with a building of two floors, shown by the home screen. */
    private static void createVenue(File dir) throws Exception {
        createVenue(dir, null, null);
    }

    /** With image bytes and a base URL, the venue holds a low-res image whose high-res version waits on that server. */
    private static Integer createVenue(File dir, byte[] highRes, String baseUrl) throws Exception {
        CadmsDB db = CadmsDB.open(dir.getAbsolutePath(), "venue", UUID.randomUUID());
        Integer imageId = null;
        if (highRes != null) {
            FileStore image = new FileStore("photo", new byte[] {1, 2, 3}, MimeType.TYPE.imagePNG);
            image.save2();
            imageId = image.getId();
            new AppText(AppTextFunction.TYPE.LOW_RES_IMAGE_INFO, "id=" + imageId + ";size=" + highRes.length + ";md5="
                    + CadmsDB.md5OfBytes(highRes) + ";fileExtension=png").save2();
            new AppText(AppTextFunction.TYPE.LOW_RES_IMAGE_DOWNLOAD_URL, baseUrl).save2();
        }
        Location hall = new Location(null, "Hall", "", 1, null, null, null, null, null);
        hall.setLocalOrigin(new UtmCoordinate(48.2082, 16.3738));
        hall = db.saveLocation(hall);
        RegionNode region = new RegionNode(1);
        Building building = new Building(1);
        region.addChild(building);
        for (int f = 1; f <= 2; f++) {
            Floor floor = new Floor(f);
            floor.setLabel("Floor " + f);
            floor.addChild(square(1, 3 * (f - 1)));
            building.addChild(floor);
        }
        IpsModel model = new IpsModel("venue", hall);
        model.setModel(region);
        model.save2();
        Path tour = new Path();
        tour.setLabel("Museum walk");
        tour.setLocation(hall);
        tour.addPoint(new PathPoint(new Vector3D(1, 1, 0), new UtmCoordinate(48.20821, 16.37381, 180)));
        tour.addPoint(new PathPoint(new Vector3D(3, 3, 0), new UtmCoordinate(48.20823, 16.37383, 180)));
        tour.save2();
        PoiCategory category = new PoiCategory("Rooms", "");
        category.save2();
        new ScreenProperties("Hall", category, category, category, ScreenProperties.Type.GEO, true, true, true,
                EnumSet.allOf(ScreenProperties.ViewMode.class), ScreenProperties.ViewMode.SPLIT, 0, hall).save2();
        db.commit();
        db.close2();
        CadmsDB.reset();
        return imageId;
    }

    /** What the launcher and the map screen do: set up, open the venue database, wait until its screen is shown. */
    private NavigationActivity startVenueScreen(File shots) throws Exception {
        return startVenueScreen(shots, null, null);
    }

    private NavigationActivity startVenueScreen(File shots, byte[] highRes, String baseUrl) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        AppHelper.setup(Robolectric.buildActivity(Activity.class).setup().get(), "BELTAVIO", "BELTAVIO", "", "0", "0", "0", "0");
        ConfigRegistry.getConfig("General").setProperty("db_install_dir", tmp.getRoot().getAbsolutePath());
        ConfigRegistry.getConfig("General").setProperty("screenshots_dir", shots.getAbsolutePath());
        imageId = createVenue(tmp.getRoot(), highRes, baseUrl);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NavigationActivity.class)
                .putExtra(PositioningActivity.DB_TO_LOAD_NAME, "venue");
        screenController = Robolectric.buildActivity(NavigationActivity.class, intent).setup();
        NavigationActivity activity = screenController.get();
        service = Robolectric.buildService(BackgroundService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 20000;
        while ((activity.getCurrentScreen() == null || activity.getActiveControl() == null) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return activity;
    }

    @Test
    public void showsTheFloorsOfTheHomeScreenAndSavesAScreenshot() throws Exception {
        File shots = tmp.newFolder("shots");
        NavigationActivity activity = startVenueScreen(shots);
        assertEquals("Hall", activity.getCurrentScreen().getProperties().getName());
        assertEquals(2, activity.getSortedPoints().size());

        activity.showServiceMenu();
        shadowOf(Looper.getMainLooper()).idle();
        clickEntry(ShadowAlertDialog.getLatestAlertDialog(), AppHelper.getStringRes(ResourceIds.save_screenshot));
        long end = System.currentTimeMillis() + 10000;
        while (shots.list().length == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(shots.list()[0].endsWith(".png"));
    }

    @Test
    public void gpsAndNetworkPositionsReachTheMapScreen() throws Exception {
        NavigationActivity activity = startVenueScreen(tmp.newFolder("shots"));
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BackgroundService.getSensorAccess().startSensor(SensorType.NETWORK_POSITIONS, null);

        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.20825);
        fix.setLongitude(16.37385);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        UtmCoordinate expected = new UtmCoordinate(48.20825, 16.37385);
        UtmCoordinate received = BackgroundService.getSensorAccess().getLastPosition().getGlobal();
        assertEquals(expected.getEasting(), received.getEasting(), 0.01);
        assertEquals(expected.getNorthing(), received.getNorthing(), 0.01);
        assertEquals(received, activity.getLatestPosition());
    }

    @Test
    public void highResImagesAreSyncedWhenTheUserAgrees() throws Exception {
        final byte[] highRes = "high resolution png".getBytes("US-ASCII");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, highRes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(highRes);
            }
        });
        server.start();
        try {
            startVenueScreen(tmp.newFolder("shots"), highRes, "http://127.0.0.1:" + server.getAddress().getPort() + "/images/");
            // coming back to the screen offers the sync of the waiting images
            screenController.pause().resume();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            long end = System.currentTimeMillis() + 10000;
            while (BackgroundService.getBackendConnection().getSyncHandler().hasPendingImages() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertArrayEquals(highRes, FileStore.findById(imageId).getData());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aTourIsChosenFromTheServiceMenuAndShownAsRoute() throws Exception {
        NavigationActivity activity = startVenueScreen(tmp.newFolder("shots"));
        activity.showServiceMenu();
        shadowOf(Looper.getMainLooper()).idle();
        clickEntry(ShadowAlertDialog.getLatestAlertDialog(), AppHelper.getStringRes(ResourceIds.available_tours));
        shadowOf(Looper.getMainLooper()).idle();
        // the tour menu: "no tour" first, then the venue's tour
        AlertDialog tours = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(tours).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Museum walk", activity.getSelectedTour().getLabel());
        assertEquals(2, activity.getSelectedTour().getPointCount());
    }

    private static void clickEntry(AlertDialog menu, String caption) {
        ImageListAdapter entries = (ImageListAdapter) menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (caption.equals(entries.getName(i))) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no menu entry " + caption);
    }
}
