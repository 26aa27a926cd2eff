package com.beltavio.android.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.IpsModel;
import at.ixdavan.bauinf.db.Location;
import at.ixdavan.bauinf.db.poi.PoiCategory;
import at.ixdavan.bauinf.db.screen.ScreenProperties;
import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.model.ips.Building;
import at.ixdavan.bauinf.model.ips.Floor;
import at.ixdavan.bauinf.model.ips.Line;
import at.ixdavan.bauinf.model.ips.PointNode;
import at.ixdavan.bauinf.model.ips.RegionNode;
import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.utils.ConfigRegistry;
import at.ixdavan.bauinf.utils.UtmCoordinate;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.utils.imageloader.ImageListAdapter;
import com.beltavio.android.resources.ResourceIds;

import org.junit.After;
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

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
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
        CadmsDB db = CadmsDB.open(dir.getAbsolutePath(), "venue", UUID.randomUUID());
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
        PoiCategory category = new PoiCategory("Rooms", "");
        category.save2();
        new ScreenProperties("Hall", category, category, category, ScreenProperties.Type.GEO, true, true, true,
                EnumSet.allOf(ScreenProperties.ViewMode.class), ScreenProperties.ViewMode.SPLIT, 0, hall).save2();
        db.commit();
        db.close2();
        CadmsDB.reset();
    }

    /** What the launcher and the map screen do: set up, open the venue database, wait until its screen is shown. */
    private NavigationActivity startVenueScreen(File shots) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        AppHelper.setup(Robolectric.buildActivity(Activity.class).setup().get(), "BELTAVIO", "BELTAVIO", "", "0", "0", "0", "0");
        ConfigRegistry.getConfig("General").setProperty("db_install_dir", tmp.getRoot().getAbsolutePath());
        ConfigRegistry.getConfig("General").setProperty("screenshots_dir", shots.getAbsolutePath());
        createVenue(tmp.getRoot());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NavigationActivity.class)
                .putExtra(PositioningActivity.DB_TO_LOAD_NAME, "venue");
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class, intent).setup().get();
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
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ImageListAdapter entries = (ImageListAdapter) menu.getListView().getAdapter();
        int screenshot = -1;
        for (int i = 0; i < entries.getCount(); i++) {
            if (AppHelper.getStringRes(ResourceIds.save_screenshot).equals(entries.getName(i))) {
                screenshot = i;
            }
        }
        shadowOf(menu).clickOnItem(screenshot);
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
}
