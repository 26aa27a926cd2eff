/*
 * Drives the map screen end to end under Robolectric. Each test writes a venue database into a
 * temporary folder, starts NavigationActivity on it together with the BackgroundService it
 * requests, and polls the main looper until the asynchronous work it set off has finished. Sensor
 * input is fed through shadows: phone sensor events, bytes written into a Bluetooth socket's
 * input, and GATT characteristic changes pushed through the connection's callback. Results are
 * read from the activity, the service's sensor access, toasts and saved screenshots. Private
 * fields of the routing layer and the sensor connection are read by reflection. Every wait loop
 * also stops at a wall-clock limit.
 */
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
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Looper;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.Graph;
import at.ixdavan.bauinf.db.GraphEdge;
import at.ixdavan.bauinf.db.GraphPoint;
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
import at.ixdavan.bauinf.model.ips.IpsTestSupport;
import at.ixdavan.bauinf.model.ips.Building;
import at.ixdavan.bauinf.model.ips.CoordinateTransform;
import at.ixdavan.bauinf.model.ips.Floor;
import at.ixdavan.bauinf.model.ips.RegionNode;
import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.utils.ApplicationState;
import at.ixdavan.bauinf.utils.ConfigRegistry;
import at.ixdavan.bauinf.utils.UtmCoordinate;
import at.ixdavan.bauinf.utils.Vector2D;
import at.ixdavan.bauinf.utils.Vector3D;

import com.beltavio.android.app.ScreenPicture;
import com.beltavio.android.app.VenueDb;
import com.beltavio.android.backend.comm.ruag.ble.GattUuids;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.utils.TrackingThread;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

/**
 * The map screen loads the home screen's location with its floors; the service menu saves a screenshot;
 * routes follow the venue's graph; the sensors picked in the sensor chooser (phone sensors, a Bluetooth
 * IMU fed through its socket, the BLE ISU through GATT) position the user.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationActivityTest {

    /**
     * Holds the venue database and the screenshot folders; db_install_dir points at its root, so
     * the activity finds what createVenue wrote there.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by startVenueScreen and destroyed in tearDown.
     */
    private ServiceController<BackgroundService> service;
    private ActivityController<NavigationActivity> screenController;
    /**
     * Id of the stored image when createVenue was given high-res bytes, otherwise null; the sync
     * test uses it to look the image up again.
     */
    private Integer imageId;

    @Before
    public void clearStateOfEarlierRuns() {
        // Called at the start of every test, before any screen or service is built.
        BackendReset.shutDown();
    }

    @After
    public void tearDown() {
        // Null when a test ended before startVenueScreen built the service; otherwise it is
        // destroyed before the backend is cleared.
        if (service != null) {
            service.destroy();
        }
        BackendReset.shutDownAndClear();
    }

    /** A venue database: one location with a building of two floors, shown by the home screen. */
    static void createVenue(File dir) throws Exception {
        createVenue(dir, null, null);
    }

    /** With image bytes and a base URL, the venue holds a low-res image whose high-res version waits on that server. */
    private static Integer createVenue(File dir, byte[] highRes, String baseUrl) throws Exception {
        // The database is named "venue", the name the intent later gives NavigationActivity to
        // load; a fresh random UUID is passed on each open.
        CadmsDB db = CadmsDB.open(dir.getAbsolutePath(), "venue", UUID.randomUUID());
        Integer imageId = null;
        if (highRes != null) {
            // The stored image is a 3-byte placeholder. The AppText records hold its id, the
            // length and MD5 of highRes and the server's base URL. The sync test later expects the
            // stored data to equal highRes.
            FileStore image = new FileStore("photo", new byte[] {1, 2, 3}, MimeType.TYPE.imagePNG);
            image.save();
            imageId = image.getId();
            new AppText(AppTextFunction.TYPE.LOW_RES_IMAGE_INFO, "id=" + imageId + ";size=" + highRes.length + ";md5="
                    + CadmsDB.md5OfBytes(highRes) + ";fileExtension=png").save();
            new AppText(AppTextFunction.TYPE.LOW_RES_IMAGE_DOWNLOAD_URL, baseUrl).save();
        }
        // The hall gets a local origin; the tests give every position in local metres and convert
        // it with ApplicationState.getLocalToGlobal.
        Location hall = new Location(null, "Hall", "", 1, null, null, null, null, null);
        hall.setLocalOrigin(new UtmCoordinate(48.2082, 16.3738));
        hall = db.saveLocation(hall);
        RegionNode region = new RegionNode(1);
        Building building = new Building(1);
        region.addChild(building);
        // Two floors, each a 12 m square from the origin; the last rectangle argument is 0 for
        // floor 1 and 3 for floor 2.
        for (int f = 1; f <= 2; f++) {
            Floor floor = new Floor(f);
            floor.setLabel("Floor " + f);
            floor.addChild(IpsTestSupport.rectangle(1, 0, 0, 12, 12, 3 * (f - 1)));
            building.addChild(floor);
        }
        IpsModel model = new IpsModel("venue", hall);
        model.setModel(region);
        model.save();
        // A tour of two points, which the tour test expects under the label "Museum walk" with a
        // point count of 2.
        Path tour = new Path();
        tour.setLabel("Museum walk");
        tour.setLocation(hall);
        tour.addPoint(new PathPoint(new Vector3D(1, 1, 0), new UtmCoordinate(48.20821, 16.37381, 180)));
        tour.addPoint(new PathPoint(new Vector3D(3, 3, 0), new UtmCoordinate(48.20823, 16.37383, 180)));
        tour.save();
        // the corridors of the ground floor: (0.5,0.5) - (3.5,0.5) - (3.5,3.5)
        Graph corridors = new Graph();
        corridors.setLocation(hall);
        // Three corridor nodes forming an L; the route test expects its route to turn at the
        // corner node (3.5, 0.5).
        GraphPoint a = VenueDb.node(hall, 0.5, 0.5);
        GraphPoint b = VenueDb.node(hall, 3.5, 0.5);
        GraphPoint c = VenueDb.node(hall, 3.5, 3.5);
        corridors.addEdge(new GraphEdge(a, b));
        corridors.addEdge(new GraphEdge(b, c));
        corridors.save();
        PoiCategory category = new PoiCategory("Rooms", "");
        category.save();
        // The screen the activity shows, named "Hall" as the first test asserts, and tied to the
        // hall location.
        new ScreenProperties("Hall", category, category, category, ScreenProperties.Type.GEO, true, true, true,
                EnumSet.allOf(ScreenProperties.ViewMode.class), ScreenProperties.ViewMode.SPLIT, 0, hall).save();
        // Committed, closed and reset before any activity runs, so the activity opens the database
        // by name on its own.
        db.commit();
        db.close();
        CadmsDB.reset();
        return imageId;
    }

    /** What the launcher and the map screen do: set up, open the venue database, wait until its screen is shown. */
    private NavigationActivity startVenueScreen(File shots) throws Exception {
        return startVenueScreen(shots, null, null);
    }

    private NavigationActivity startVenueScreen(File shots, byte[] highRes, String baseUrl) throws Exception {
        // Storage and both location permissions are granted on the application before the activity
        // is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // AppHelper is set up with a separate plain Activity before ConfigRegistry is written to
        // and before the venue is created.
        AppHelper.setup(Robolectric.buildActivity(Activity.class).setup().get(), "BELTAVIO", "BELTAVIO", "", "0", "0", "0", "0");
        // Both directories are set before the activity starts: the database is looked up in the
        // temporary root, and screenshots are saved into shots.
        ConfigRegistry.getConfig("General").setProperty("db_install_dir", tmp.getRoot().getAbsolutePath());
        ConfigRegistry.getConfig("General").setProperty("screenshots_dir", shots.getAbsolutePath());
        imageId = createVenue(tmp.getRoot(), highRes, baseUrl);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NavigationActivity.class)
                .putExtra(PositioningActivity.DB_TO_LOAD_NAME, "venue");
        screenController = Robolectric.buildActivity(NavigationActivity.class, intent).setup();
        NavigationActivity activity = screenController.get();
        // Robolectric only records a started service, so the one the activity asked for is taken
        // from the shadow's queue, then created and started by hand.
        service = Robolectric.buildService(BackgroundService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        // Waits up to 20 s, idling the main looper every 20 ms, until both a current screen and an
        // active control exist; on timeout it returns anyway and the caller's assertions fail.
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
        ScreenPicture.save(activity, "navigation screen");

        // the screenshot holds what the map view shows: the ground floor's plan (a 12 m square from the origin)
        Bitmap saved = saveScreenshot(activity, shots);
        // The PNG on disk must equal the map view rendered directly, so the screenshot holds
        // exactly the view.
        assertTrue(saved.sameAs(ScreenPicture.save(activity.getNavigationView(), "navigation view")));
        // Local (3, 3) lies inside the 12 m ground-floor square and must be fully opaque; (-3, -3)
        // lies outside it and must stay transparent.
        int[] floor = activity.getNavigationView().pointToScreen(new Vector2D(3, 3));
        int[] outside = activity.getNavigationView().pointToScreen(new Vector2D(-3, -3));
        assertEquals(255, Color.alpha(saved.getPixel(floor[0], floor[1])));
        assertEquals(Color.TRANSPARENT, saved.getPixel(outside[0], outside[1]));
    }

    /** The service menu's "save screenshot": the PNG it writes into shots, once the app tells where. */
    private static Bitmap saveScreenshot(NavigationActivity activity, File shots) throws Exception {
        // Opens the service menu and picks the save-screenshot entry by its caption.
        activity.showServiceMenu();
        shadowOf(Looper.getMainLooper()).idle();
        clickEntry(ShadowAlertDialog.getLatestAlertDialog(), AppHelper.getStringRes(ResourceIds.save_screenshot));
        long end = System.currentTimeMillis() + 10000;
        // The toast is expected to start with the saved_to text followed by the folder path; until
        // it does, the loop idles the looper for at most 10 s.
        while (!String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(AppHelper.getStringRes(ResourceIds.saved_to) + shots)
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Takes the first file listed in the folder, so shots must hold nothing else; each caller
        // passes a fresh folder from newFolder.
        assertTrue(shots.list()[0].endsWith(".png"));
        return BitmapFactory.decodeFile(new File(shots, shots.list()[0]).getPath());
    }

    @Test
    public void gpsAndNetworkPositionsReachTheMapScreen() throws Exception {
        NavigationActivity activity = startVenueScreen(tmp.newFolder("shots"));
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled on the shadow and network positions are started before the fix is
        // simulated.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BackgroundService.getSensorAccess().startSensor(SensorType.NETWORK_POSITIONS, null);

        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.20825);
        fix.setLongitude(16.37385);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        // The fix converted to UTM must match the sensor access's last global position to within 1
        // cm, and the activity must hold that same position.
        UtmCoordinate expected = new UtmCoordinate(48.20825, 16.37385);
        UtmCoordinate received = BackgroundService.getSensorAccess().getLastPosition().getGlobal();
        assertEquals(expected.getEasting(), received.getEasting(), 0.01);
        assertEquals(expected.getNorthing(), received.getNorthing(), 0.01);
        assertEquals(received, activity.getLatestPosition());
    }

    @Test
    public void highResImagesAreSyncedWhenTheUserAgrees() throws Exception {
        final byte[] highRes = "high resolution png".getBytes("US-ASCII");
        // Port 0 lets the system pick a free loopback port. The handler on "/" answers every
        // request with the high-res bytes, so no exact image path is needed.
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
            // Accepts the sync offer by clicking the positive button of the latest dialog.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            long end = System.currentTimeMillis() + 10000;
            // Polls for up to 10 s until the sync handler has no pending images. The stored image
            // must then hold exactly the served bytes in place of the 3-byte placeholder.
            while (BackgroundService.getBackendConnection().getSyncHandler().hasPendingImages() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertArrayEquals(highRes, FileStore.findById(imageId).getData());
        } finally {
            // Stops the server with no delay, even when an assertion has failed.
            server.stop(0);
        }
    }

    @Test
    public void aTourIsChosenFromTheServiceMenuAndShownAsRoute() throws Exception {
        NavigationActivity activity = startVenueScreen(tmp.newFolder("shots"));
        activity.showServiceMenu();
        shadowOf(Looper.getMainLooper()).idle();
        // Opens the tour list from the service menu by its caption.
        clickEntry(ShadowAlertDialog.getLatestAlertDialog(), AppHelper.getStringRes(ResourceIds.available_tours));
        shadowOf(Looper.getMainLooper()).idle();
        // the tour menu: "no tour" first, then the venue's tour
        AlertDialog tours = ShadowAlertDialog.getLatestAlertDialog();
        // Index 1 picks the venue's only tour, because index 0 is the "no tour" entry.
        shadowOf(tours).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Museum walk", activity.getSelectedTour().getLabel());
        assertEquals(2, activity.getSelectedTour().getPointCount());
    }

    @Test
    public void aRouteToATargetFollowsTheCorridorsOfTheVenue() throws Exception {
        File shots = tmp.newFolder("shots");
        NavigationActivity activity = startVenueScreen(shots);
        CoordinateTransform toGlobal = ApplicationState.getLocalToGlobal();
        // the start as the crosshair sets it, then a route as the POI bar asks for it
        activity.updatePosition(toGlobal.transformPoint(new Vector3D(0.5, 0.2, 0)), true);
        activity.showRoute("Exit", new ArrayList<UtmCoordinate>(Arrays.asList(toGlobal.transformPoint(new Vector3D(3.8, 3.5, 0)))), true);

        // The route is read from the private pendingPath of the view's routingLayer, which is null
        // until a route is set; the loop waits up to 10 s for it.
        Object routing = ReflectionHelpers.getField(activity.getNavigationView(), "routingLayer");
        long end = System.currentTimeMillis() + 10000;
        while (ReflectionHelpers.getField(routing, "pendingPath") == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        List<String> corners = new ArrayList<String>();
        for (PathPoint p : ((Path) ReflectionHelpers.getField(routing, "pendingPath")).getPoints()) {
            // Each coordinate is rounded to one decimal, so 0.2 prints as "0.2" and 3.5 as "3.5",
            // giving a fixed string to compare.
            corners.add(Math.round(p.getLocal().x * 10) / 10.0 + "," + Math.round(p.getLocal().y * 10) / 10.0);
        }
        // not straight across the room: along the first corridor to its corner, then to the target
        assertEquals("[0.5,0.2, 3.5,0.5, 3.8,3.5]", corners.toString());
        // the line is drawn along it, on the screen and in the screenshot the app saves of it
        ScreenPicture.save(activity, "navigation route");
        // The saved screenshot, the view and the three expected corners as local x, y pairs go to
        // ScreenPicture.assertRouteDrawn.
        ScreenPicture.assertRouteDrawn(saveScreenshot(activity, shots), activity.getNavigationView(), 0.5, 0.2, 3.5, 0.5, 3.8, 3.5);
    }

    @Test
    public void phoneSensorsChosenInTheSensorChooserWalkThePositionOnTheMapScreen() throws Exception {
        // Runs before startVenueScreen, so both sensors exist when the activity starts.
        addPhoneSensors();
        NavigationActivity activity = startVenueScreen(tmp.newFolder("shots"));
        walkWithPhoneSensors(activity);
        // Converted back to local metres: from the start at (2, 1), heading towards (2, 8), the
        // position must pass y = 4 while staying within 1 m of x = 2.
        Vector3D walked = ApplicationState.getLocalToGlobal().inverseTransform(activity.getLatestPosition());
        assertTrue("walked " + walked, walked.y > 4);
        assertEquals(2, walked.x, 1);
    }

    /** The phone's accelerometer and orientation sensor, before the screen starts. */
    static void addPhoneSensors() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
    }

    /** Options menu "positioning" -> sensor chooser -> the phone's own sensors, which walk a few steps north from (2,1). */
    static void walkWithPhoneSensors(NavigationActivity activity) throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor acceleration = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor orientation = sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        // Opens the positioning menu and picks the phone's sensors by caption.
        shadowOf(activity).clickMenuItem(PositioningActivity.POSITIONING_MENU_ID);
        shadowOf(Looper.getMainLooper()).idle();
        clickEntry(ShadowAlertDialog.getLatestAlertDialog(), AppHelper.getStringRes(StringResources.android_internal_sensors));
        shadowOf(Looper.getMainLooper()).idle();
        // the start and the heading line, as the crosshair layer confirms them
        CoordinateTransform toGlobal = ApplicationState.getLocalToGlobal();
        UtmCoordinate start = toGlobal.transformPoint(new Vector3D(2, 1, 0));
        // Confirms the start at local (2, 1).
        activity.updatePosition(start, true);
        long end = System.currentTimeMillis() + 20000;
        // Sleeps without idling the looper, for up to 20 s, until the activity's sensorListener is
        // non-null.
        while (activity.sensorListener == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // The heading line runs from the start to (2, 8), due north in local coordinates.
        activity.updateSensorPositions(start, toGlobal.transformPoint(new Vector3D(2, 8, 0)));

        // held still for the calibration, then a step (an upward jolt) every 0.7 s
        ShadowSensorManager shadow = shadowOf(sensors);
        // Event timestamps in nanoseconds, 10 ms apart, which is 100 events a second.
        long nanos = 0;
        end = System.currentTimeMillis() + 60000;
        // Runs until the service's position history holds at least 3 entries, or 60 s pass.
        for (int i = 0; BackgroundService.getSensorAccess().getPositionHistory().size() < 3 && System.currentTimeMillis() < end; i++) {
            nanos += 10000000L;
            // Events i = 0 to 200 (about 2 s) read a steady 9.81 upward. After that, every 70th
            // event reads 15, so the jolts fall on i = 210, 280, 350 and so on, 0.7 s apart at 10
            // ms an event.
            float up = i > 200 && i % 70 == 0 ? 15f : 9.81f;
            shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acceleration)
                    .setValues(new float[] {0, 0, up}).setTimestamp(nanos).build(), acceleration);
            shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation)
                    .setValues(new float[] {0, 0, 0}).setTimestamp(nanos).build(), orientation);
            // Every 10 events the main looper is idled and the thread sleeps 30 ms, so queued
            // main-thread work runs between batches.
            if (i % 10 == 0) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(30);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aYeiImuFoundByTheChooserWalksThePositionFromItsBluetoothByteStream() throws Exception {
        // Bluetooth is enabled on the shadow adapter before the chooser opens.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        NavigationActivity activity = startWithTheYeiChosen();
        UtmCoordinate start = ApplicationState.getLocalToGlobal().transformPoint(new Vector3D(2, 1, 0));
        activity.updatePosition(start, true);

        // the app opens the RFCOMM socket; the sensor's side of it is fed here
        long end = System.currentTimeMillis() + 20000;
        // Waits up to 20 s for the sensor manager to hold a sensor of the Bluetooth IMU type.
        while (ApplicationState.getSensorManager().getSensors(SensorType.YEI_3SPACE_BT).isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // The socket is reached by reflection, first through the sensor's private filter field and
        // then through that object's socket field. The shadow's input-stream feeder supplies what
        // the app reads from it.
        Object connection = ReflectionHelpers.getField(ApplicationState.getSensorManager().getSensors(SensorType.YEI_3SPACE_BT).get(0), "filter");
        OutputStream sensor = shadowOf((BluetoothSocket) ReflectionHelpers.getField(connection, "socket")).getInputStreamFeeder();
        // replies to the 50 gyro offset requests, then streamed frames of a sensor held still
        sensor.write(new byte[50 * 12]);
        end = System.currentTimeMillis() + 60000;
        String calibrated = "Sensors calibrated. System ready. Go.";
        // count numbers every frame written, and the step bursts below continue it; the frame
        // helper stores it as a short, so values past 32767 wrap.
        int count = 1;
        // Writes still frames until the calibrated toast shows, for at most 60 s, idling the
        // looper every 50 frames.
        for (; !calibrated.equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end; count++) {
            sensor.write(yeiFrame(0, count));
            if (count % 50 == 0) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        }
        assertEquals(calibrated, ShadowToast.getTextOfLatestToast());
        // Once calibrated, the tracking thread must be running.
        assertTrue(TrackingThread.isTracking());
        // the heading line, as the crosshair layer confirms it
        while (activity.sensorListener == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        activity.updateSensorPositions(start, ApplicationState.getLocalToGlobal().transformPoint(new Vector3D(2, 8, 0)));

        // steps: half a second (one sample every 0.015 s) of 5 m/s^2 forward, as long braking, then still
        end = System.currentTimeMillis() + 30000;
        // Each burst is 120 frames: 33 at +5, 33 at -5 and 54 at 0. At 0.015 s a frame that is
        // about 0.5 s forward, 0.5 s braking and 0.8 s still. Bursts repeat, with 300 ms pauses,
        // until 3 positions are recorded or 30 s pass.
        while (BackgroundService.getSensorAccess().getPositionHistory().size() < 3 && System.currentTimeMillis() < end) {
            for (int i = 0; i < 120; i++, count++) {
                sensor.write(yeiFrame(i < 33 ? 5 : i < 66 ? -5 : 0, count));
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(300);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // As in the phone-sensor test, the position must have moved north past y = 4 from y = 1,
        // staying within 1 m of x = 2.
        Vector3D walked = ApplicationState.getLocalToGlobal().inverseTransform(activity.getLatestPosition());
        assertTrue("walked " + walked, walked.y > 4);
        assertEquals(2, walked.x, 1);
    }

    /** Android 13 and later refuse BluetoothAdapter.enable() to an app targeting them, as this one does. */
    @Implements(BluetoothAdapter.class)
    public static class ShadowRefusingBluetoothAdapter extends ShadowBluetoothAdapter {
        /**
         * Every enable() call returns false, so the test using this shadow cannot have Bluetooth
         * turned back on by the app.
         */
        @Implementation
        protected boolean enable() {
            return false;
        }
    }

    @Test
    @Config(shadows = ShadowRefusingBluetoothAdapter.class)
    public void aYeiImuStartWithBluetoothTurnedOffEndsInsteadOfWaitingForBluetooth() throws Exception {
        // Bluetooth starts on so that the chooser runs; it is turned off only after the IMU has
        // been picked.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        NavigationActivity activity = startWithTheYeiChosen();
        // the user turns Bluetooth off, then sets the start: the app may not turn it on again, so
        // its start ends telling the user that the sensor could not be connected
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        // Setting the start must end, within 20 s, with the could-not-connect toast.
        activity.updatePosition(ApplicationState.getLocalToGlobal().transformPoint(new Vector3D(2, 1, 0)), true);
        String failed = AppHelper.getStringRes(StringResources.could_not_connect_to_sensor);
        long end = System.currentTimeMillis() + 20000;
        while (!failed.equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
    }

    /** The venue screen, where the positioning menu's discovery finds a YEI 3-Space sensor and the user picks it. */
    private NavigationActivity startWithTheYeiChosen() throws Exception {
        NavigationActivity activity = startVenueScreen(tmp.newFolder("shots"));
        shadowOf(activity).clickMenuItem(PositioningActivity.POSITIONING_MENU_ID);
        shadowOf(Looper.getMainLooper()).idle();
        // the discovery finds a YEI 3-Space sensor, the user picks it
        BluetoothDevice yei = ShadowBluetoothDevice.newInstance("00:06:66:07:B2:F7");
        shadowOf(yei).setName("YEI_3SpaceBT");
        // The discovery result arrives as an ACTION_FOUND broadcast carrying the device.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, yei));
        shadowOf(Looper.getMainLooper()).idle();
        // The entry caption is the sensor label, the device name and the address, separated by
        // newlines.
        clickEntry(ShadowAlertDialog.getLatestAlertDialog(), AppHelper.getStringRes(StringResources.yei_bt_imu) + "\nYEI_3SpaceBT\n00:06:66:07:B2:F7");
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** A YEI stream frame: pressure, acceleration/gyro/magnetometer, quaternion, sample count. */
    private static byte[] yeiFrame(float forward, int count) {
        // 56 bytes: a 2-byte short, 13 floats (52 bytes) and a 2-byte sample count; forward goes
        // into the first float.
        return ByteBuffer.allocate(56).putShort((short) 1000).putFloat(forward).putFloat(0).putFloat(9.81f).putFloat(0).putFloat(0).putFloat(0)
                .putFloat(0.2f).putFloat(0).putFloat(0.4f).putFloat(1).putFloat(0).putFloat(0).putFloat(0).putShort((short) count).array();
    }

    @Test
    public void theBleIsuChosenInTheChooserSendsItsPositionsToTheMapScreen() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // BLE is reported as a system feature, besides Bluetooth being enabled, before the screen
        // starts.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        NavigationActivity activity = startVenueScreen(tmp.newFolder("shots"));
        shadowOf(activity).clickMenuItem(PositioningActivity.POSITIONING_MENU_ID);
        shadowOf(Looper.getMainLooper()).idle();
        // The device comes from the default adapter; the GATT connection the app makes to it is
        // later read from its shadow.
        BluetoothDevice isu = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:07:80:12:34:56");
        shadowOf(isu).setName("BELTAVIO_ISU");
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, isu));
        shadowOf(Looper.getMainLooper()).idle();
        clickEntry(ShadowAlertDialog.getLatestAlertDialog(), AppHelper.getStringRes(StringResources.beltavio_ble_isu) + "\nBELTAVIO_ISU\n00:07:80:12:34:56");
        shadowOf(Looper.getMainLooper()).idle();
        CoordinateTransform toGlobal = ApplicationState.getLocalToGlobal();
        activity.updatePosition(toGlobal.transformPoint(new Vector3D(2, 1, 0)), true);

        // the app connects GATT; the ISU offers its three services and the position notification
        long end = System.currentTimeMillis() + 20000;
        // Waits up to 20 s for the app to open a GATT connection to the device.
        while (shadowOf(isu).getBluetoothGatts().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        BluetoothGatt gatt = shadowOf(isu).getBluetoothGatts().get(0);
        // The ISU service gets eight characteristics, each readable, writable and notifying, each
        // with a client configuration descriptor. The shadow is told to allow notification on each
        // of them.
        BluetoothGattService service = new BluetoothGattService(GattUuids.ISU_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : new UUID[] {GattUuids.LIB_EVENT, GattUuids.POSITION, GattUuids.BATTERY_STATE, GattUuids.GPS_MODE,
                GattUuids.ENERGY_MODE, GattUuids.ERROR_CODE, GattUuids.LIB_STATE, GattUuids.CURRENT_POSITION}) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
            characteristic.addDescriptor(new BluetoothGattDescriptor(GattUuids.CLIENT_CONFIG_DESCRIPTOR, 0));
            service.addCharacteristic(characteristic);
            shadowOf(gatt).allowCharacteristicNotification(characteristic);
        }
        // Three services are made discoverable before the connection change is simulated as
        // connected with GATT_SUCCESS.
        shadowOf(gatt).addDiscoverableService(new BluetoothGattService(GattUuids.GENERIC_ACCESS_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY));
        shadowOf(gatt).addDiscoverableService(new BluetoothGattService(GattUuids.DEVICE_INFORMATION_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY));
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(isu).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // the ISU reports its calibration completed (lib event 3): the app starts tracking
        BluetoothGattCharacteristic libEvent = service.getCharacteristic(GattUuids.LIB_EVENT);
        libEvent.setValue(new byte[] {3});
        // The change is delivered straight through the connection's registered GATT callback.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, libEvent);
        String calibrated = "Sensors calibrated. System ready. Go.";
        // Waits up to 20 s for the calibrated toast.
        end = System.currentTimeMillis() + 20000;
        while (!calibrated.equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        // a position 3 m north of the start, as the ISU notifies it: flags (UTM, referenced height),
        // time, zone with the hemisphere bit, easting, northing and height in centimetres
        UtmCoordinate walked = toGlobal.transformPoint(new Vector3D(2, 4, 0));
        // 18 bytes: flags (1), time 42 (4), zone with bit 0x80 set only in the southern hemisphere
        // (1), then easting, northing and height in centimetres (4 each). The int casts drop any
        // fraction of a centimetre.
        ByteBuffer notified = ByteBuffer.allocate(18).put((byte) 0).putInt(42)
                .put((byte) (walked.getZoneNumber() | (walked.isNorthernHemisphere() ? 0 : 0x80)))
                .putInt((int) (walked.getEasting() * 100)).putInt((int) (walked.getNorthing() * 100)).putInt(0);
        BluetoothGattCharacteristic position = service.getCharacteristic(GattUuids.POSITION);
        // the same position without its time (14 bytes) is dropped, and the next one still arrives
        byte[] untimed = new byte[14];
        // 14 bytes: the flags byte at offset 0 plus bytes 5 to 17, which leaves out the 4 time
        // bytes at offsets 1 to 4.
        ByteBuffer.wrap(untimed).put(notified.array(), 0, 1).put(notified.array(), 5, 13);
        position.setValue(untimed);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, position);
        position.setValue(notified.array());
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, position);
        end = System.currentTimeMillis() + 10000;
        // Waits up to 10 s until the latest position, converted back to local metres, reaches y =
        // 3.9.
        while ((activity.getLatestPosition() == null || toGlobal.inverseTransform(activity.getLatestPosition()).y < 3.9)
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The notified point's local y is 4; the 2 cm tolerance covers the centimetre truncation.
        assertEquals(4, toGlobal.inverseTransform(activity.getLatestPosition()).y, 0.02);
    }

    private static void clickEntry(AlertDialog menu, String caption) {
        // The dialog's list adapter must be an ImageListAdapter; entries are matched by exact
        // name, and the first match is clicked.
        ImageListAdapter entries = (ImageListAdapter) menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (caption.equals(entries.getName(i))) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        // Without a matching entry the test fails, naming the caption it looked for.
        throw new AssertionError("no menu entry " + caption);
    }
}
