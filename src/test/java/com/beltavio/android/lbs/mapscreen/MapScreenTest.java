package com.beltavio.android.lbs.mapscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;


import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.DbImage;
import at.ixdavan.bauinf.db.Location;
import at.ixdavan.bauinf.db.PoiResult;
import at.ixdavan.bauinf.db.POI;
import at.ixdavan.bauinf.db.poi.AddInfoFunction;
import at.ixdavan.bauinf.db.poi.AdditionalInfo;
import at.ixdavan.bauinf.db.poi.AreaPosition;
import at.ixdavan.bauinf.db.poi.ElementPlacement;
import at.ixdavan.bauinf.db.poi.PoiCategory;
import at.ixdavan.bauinf.db.screen.ScreenProperties;

import com.beltavio.android.backend.BackgroundService;
import com.beltavio.android.lbs.ResourceIds;
import com.beltavio.android.lbs.ViewIds;
import com.beltavio.android.lbs.activities.LbsActivity;
import com.beltavio.android.lbs.activities.generic.GenericLbsApp;
import com.beltavio.android.lbs.poi.ObjectOfInterest;
import com.beltavio.android.lbs.poi.PlacedPoi;

import at.ixdavan.bauinf.utils.Matrix3x3;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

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
    public void tappedPoiIsSelectedAndBackReturns() throws Exception {
        LbsActivity map = open(GenericLbsApp.class);
        PlacedPoi pharmacy = placed(map, "Pharmacy");
        tap(map, placed(map, "Bakery"));
        assertEquals("Bakery", map.getCurrentPoi().getLabel());
        tap(map, pharmacy);
        assertEquals("Pharmacy", map.getCurrentPoi().getLabel());
        assertTrue(map.hasPreviousPoi());
        map.runOnUiThread(map::onBackPressed);
        idle();
        assertEquals("Bakery", map.getCurrentPoi().getLabel());
        assertFalse(map.isFinishing());
    }

    @Test
    public void searchFindsByNameAndTag() throws Exception {
        LbsActivity map = open(GenericLbsApp.class);
        assertEquals("Bakery", only(map.searchPois("Bakery", new ArrayList<AdditionalInfo>(), false)));
        AdditionalInfo tag = null;
        for (AdditionalInfo info : AdditionalInfo.findByPoi(map.searchPoisByName("Pharmacy").get(0).getPoi().getId())) {
            tag = "medicine".equals(info.getLabel()) ? info : tag;
        }
        assertEquals("Pharmacy", only(map.searchPois(null, Arrays.asList(tag), true)));
        assertEquals(0, map.searchPois("Bakery", Arrays.asList(tag), true).size());
    }

    @Test
    public void scannedBarcodeListsItsPoi() throws Exception {
        LbsActivity map = open(GenericLbsApp.class);
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        map.startBarcodeScan();
        Intent scanner = shadowOf(map).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scanner.getAction());
        Intent scan = new Intent().putExtra("SCAN_RESULT", "4002").putExtra("SCAN_RESULT_FORMAT", "EAN_8");
        shadowOf(map).receiveResult(scanner, Activity.RESULT_OK, scan);
        ListView results = map.findViewById(ViewIds.searchResultList);
        await(() -> results.getAdapter().getCount() > 0);
        assertEquals(1, results.getAdapter().getCount());
        assertTrue(String.valueOf(results.getAdapter().getItem(0)).contains("Pharmacy"));
    }

    @Test
    public void myListAndFavouritesHoldTheirPois() throws Exception {
        LbsActivity map = open(GenericLbsApp.class);
        tap(map, placed(map, "Bakery"));
        ObjectOfInterest bakery = map.getCurrentPoi();
        map.addToMyList(bakery);
        map.addToFavorites(bakery);
        assertTrue(map.isInMyList(bakery));
        assertTrue(map.isFavorite(bakery));
        map.runOnUiThread(map::showMyList);
        idle();
        assertEquals("Bakery", map.getMyListPoi().getChildren().get(0).getLabel());
        map.removeFromMyList(bakery);
        assertFalse(map.isInMyList(bakery));
        assertTrue(map.isFavorite(bakery));
    }

    @Test
    public void migrosVariantOpensThePlan() throws Exception {
        LbsActivity map = open(com.beltavio.android.lbs.activities.ezm.MigrosApp.class);
        tap(map, placed(map, "Pharmacy"));
        assertEquals("Pharmacy", map.getCurrentPoi().getLabel());
    }

    private static String only(List<PoiResult> results) {
        assertEquals(String.valueOf(results), 1, results.size());
        return results.get(0).getPoi().getLabel();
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
        PoiCategory topology = new PoiCategory("Building", "");
        topology.save2();
        PoiCategory ground = new PoiCategory("Ground floor", "0.0.0");
        topology.addChild(ground);
        ground.save2();
        ScreenProperties home = new ScreenProperties("Mall", topology, root, root, ScreenProperties.Type.GEO, true,
                true, true, EnumSet.allOf(ScreenProperties.ViewMode.class), ScreenProperties.ViewMode.SPLIT, 0, location);
        assertTrue(home.save2());
        // the floor plan: 200 x 200 pixels for 100 x 100 m, pixel y down, local y up
        DbImage plan = new DbImage("Ground floor plan", location);
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        plan.setImageFile(png.toByteArray());
        plan.setImageSize(200, 200);
        plan.setPixelToLocalTx(new Matrix3x3(new double[][] {{0.5, 0, 0}, {0, -0.5, 100}, {0, 0, 1}}));
        assertTrue(plan.save2());
        poi("Mall", "", null, null, root, null, home, 0);
        PoiCategory shops = poi("Shops", "all shops", null, null, root, null, home, 0);
        poi("Bakery", "bread and cake", "bread", "4001", shops, ground, home, 10);
        poi("Pharmacy", "medicine", "medicine", "4002", shops, ground, home, 60);
        db.commit();
        db.close2();
        CadmsDB.reset();
        return new File(dir, "mall.h2.db");
    }

    /** A POI in its own category below the parent (or the parent's own POI when floor is null). */
    private static PoiCategory poi(String label, String text, String tag, String barcode, PoiCategory parent,
            PoiCategory floor, ScreenProperties screen, double x) {
        PoiCategory category = parent;
        if (!parent.getLabel().equals(label)) {
            category = new PoiCategory(label, text, (int) x);
            parent.addChild(category);
            category.save2();
        }
        POI poi = new POI(label, text);
        poi.findCategoryOn(category, screen);
        if (tag != null) {
            poi.addAdditionalInfo(new AdditionalInfo(tag, AddInfoFunction.Type.TAG.getValue()));
            poi.addAdditionalInfo(new AdditionalInfo(barcode, AddInfoFunction.Type.BARCODE.getValue()));
        }
        assertTrue(poi.save2() && poi.getElement(screen, true).saveForced(true));
        if (floor != null) {
            double lon = 15.4395 + x / 75700.0;
            assertTrue(new ElementPlacement(Arrays.asList(new AreaPosition(47.0707 + 50 / 111000.0, lon, 0.0, x, 50.0, 0.0)),
                    ElementPlacement.Type.POSITION, floor, poi.getElement(screen, false)).save2());
        }
        return category;
    }

    /** Starts the map screen with the database, as the launcher's tile does, and its backend. */
    private LbsActivity open(Class<? extends LbsActivity> variant) throws Exception {
        File db = createDb();
        Intent intent = new Intent(app, variant).putExtra("DbToLoadName", db.getName());
        LbsActivity map = Robolectric.buildActivity(variant, intent).setup().get();
        Intent started = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(BackgroundService.class, started).create().startCommand(0, 1);
        draw(map);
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
        draw(map);
        map.resetOverlays().zoomToMap(false); // the user zooms out to the whole plan
        draw(map);
        map.onSingleTapUp(poi.getPosition());
        await(() -> map.getCurrentPoi() != before);
    }

    /** Draws the map as the system does (Robolectric does not): the view takes its bounds from the canvas. */
    private static void draw(LbsActivity map) {
        map.resetOverlays().draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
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
