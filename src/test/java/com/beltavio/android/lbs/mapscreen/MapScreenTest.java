package com.beltavio.android.lbs.mapscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.Location;
import at.ixdavan.bauinf.db.POI;
import at.ixdavan.bauinf.db.poi.AddInfoFunction;
import at.ixdavan.bauinf.db.poi.AdditionalInfo;
import at.ixdavan.bauinf.db.poi.AreaPosition;
import at.ixdavan.bauinf.db.poi.ElementPlacement;
import at.ixdavan.bauinf.db.poi.PoiCategory;
import at.ixdavan.bauinf.db.screen.ScreenProperties;

import com.beltavio.android.backend.BackgroundService;
import com.beltavio.android.lbs.ResourceIds;
import com.beltavio.android.lbs.activities.LbsActivity;
import com.beltavio.android.lbs.activities.generic.GenericLbsApp;
import com.beltavio.android.lbs.poi.ObjectOfInterest;
import com.beltavio.android.lbs.poi.PlacedPoi;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The main map screen with a small mall database (two shops placed on the ground floor), opened
 * in GenericLbsApp as the launcher opens a database.
 */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<BackgroundService> service;

    @After
    public void stopBackend() {
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void tappedPoiOpensItsInfoAndBackReturns() throws Exception {
        LbsActivity map = open(GenericLbsApp.class);
        PlacedPoi bakery = placed(map, "Bakery");
        PlacedPoi pharmacy = placed(map, "Pharmacy");
        tap(map, bakery);
        assertEquals("Bakery", map.getCurrentPoi().getLabel());
        assertTrue(map.resetOverlays().isInfoScreenVisible());
        tap(map, pharmacy);
        assertEquals("Pharmacy", map.getCurrentPoi().getLabel());
        assertTrue(map.hasPreviousPoi());
        map.showPreviousPoi();
        idle();
        assertEquals("Bakery", map.getCurrentPoi().getLabel());
    }

    /** The mall: one floor, a topology category for it, shops with tags and barcodes. */
    private File createDb() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(),
                app.getString(ResourceIds.spot_app_data_folder_name) + "/databases");
        dir.mkdirs();
        CadmsDB db = CadmsDB.open(dir.getAbsolutePath(), "mall", UUID.randomUUID());
        Location location = db.saveLocation(new Location(null, "Mall", "", 2, null, null, null, null, null, 47.0707, 15.4395));
        PoiCategory root = new PoiCategory("Mall", "");
        root.save2();
        PoiCategory shops = new PoiCategory("Shops", "", 1);
        root.addChild(shops);
        shops.save2();
        PoiCategory topology = new PoiCategory("Building", "");
        topology.save2();
        PoiCategory ground = new PoiCategory("Ground floor", "0.0.0");
        topology.addChild(ground);
        ground.save2();
        ScreenProperties home = new ScreenProperties("Mall", topology, root, null, ScreenProperties.Type.GEO, true,
                true, true, EnumSet.allOf(ScreenProperties.ViewMode.class), ScreenProperties.ViewMode.SPLIT, 0, location);
        home.save2();
        shop("Bakery", "bread and cake", "bread", "4001", shops, ground, home, 10);
        shop("Pharmacy", "medicine", "medicine", "4002", shops, ground, home, 60);
        db.commit();
        db.close2();
        CadmsDB.reset();
        return new File(dir, "mall.h2.db");
    }

    private static void shop(String label, String text, String tag, String barcode, PoiCategory category,
            PoiCategory floor, ScreenProperties screen, double x) {
        POI poi = new POI(label, text);
        poi.findCategoryOn(category, screen);
        poi.addAdditionalInfo(new AdditionalInfo(tag, AddInfoFunction.Type.TAG.getValue()));
        poi.addAdditionalInfo(new AdditionalInfo(barcode, AddInfoFunction.Type.BARCODE.getValue()));
        assertTrue(poi.save2() && poi.getElement(screen, true).saveForced(true));
        double lat = 47.0707 + x / 111000.0;
        assertTrue(new ElementPlacement(Arrays.asList(new AreaPosition(lat, 15.4395, 0.0, x, 10.0, 0.0)),
                ElementPlacement.Type.POSITION, floor, poi.getElement(screen, false)).save2());
    }

    /** Starts the map screen with the database, as the launcher's tile does, and its backend. */
    private LbsActivity open(Class<? extends LbsActivity> variant) throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        File db = createDb();
        Intent intent = new Intent(app, variant).putExtra("DbToLoadName", db.getName());
        LbsActivity map = Robolectric.buildActivity(variant, intent).setup().get();
        Intent started = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(BackgroundService.class, started).create().startCommand(0, 1);
        await(() -> map.isFinishing() || (map.getCurrentScreen() != null && map.getRootPoi() != null
                && map.getCurrentPoi() != null));
        assertFalse(map.isFinishing());
        return map;
    }

    private static PlacedPoi placed(LbsActivity map, String label) {
        for (PlacedPoi poi : map.getVisibleLois()) {
            if (label.equals(poi.getInterest().getLabel())) {
                return poi;
            }
        }
        throw new AssertionError(label + " is not on the map: " + map.getVisibleLois());
    }

    private static void tap(LbsActivity map, PlacedPoi poi) throws Exception {
        ObjectOfInterest before = map.getCurrentPoi();
        map.onSingleTapUp(poi.getPosition());
        await(() -> map.getCurrentPoi() != before);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        idle();
    }
}
