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
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.DbImage;
import at.ixdavan.bauinf.db.Graph;
import at.ixdavan.bauinf.db.GraphEdge;
import at.ixdavan.bauinf.db.GraphPoint;
import at.ixdavan.bauinf.db.IpsModel;
import at.ixdavan.bauinf.db.Path;
import at.ixdavan.bauinf.db.PathPoint;
import at.ixdavan.bauinf.db.Location;
import at.ixdavan.bauinf.db.PoiResult;
import at.ixdavan.bauinf.db.POI;
import at.ixdavan.bauinf.db.poi.AddInfoFunction;
import at.ixdavan.bauinf.db.poi.AdditionalInfo;
import at.ixdavan.bauinf.db.poi.AreaPosition;
import at.ixdavan.bauinf.db.poi.ElementPlacement;
import at.ixdavan.bauinf.db.poi.PlacementPathPointRelation;
import at.ixdavan.bauinf.db.poi.PoiCategory;
import at.ixdavan.bauinf.db.screen.ElementAction;
import at.ixdavan.bauinf.db.screen.PerformExtendedSearchAction;
import at.ixdavan.bauinf.db.screen.ScreenProperties;

import com.beltavio.android.app.ScreenPicture;
import com.beltavio.android.app.VenueDb;
import com.beltavio.android.backend.BackgroundService;
import com.beltavio.android.backend.backendAccess.DatabaseManager;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.lbs.ResourceIds;
import com.beltavio.android.lbs.ScreenTest;
import com.beltavio.android.lbs.ViewIds;
import com.beltavio.android.lbs.activities.LbsActivity;
import com.beltavio.android.lbs.activities.generic.GenericLbsApp;
import com.beltavio.android.lbs.poi.ObjectOfInterest;
import com.beltavio.android.lbs.poi.PlacedPoi;

import at.ixdavan.bauinf.model.ips.IpsTestSupport;
import at.ixdavan.bauinf.model.ips.Building;
import at.ixdavan.bauinf.model.ips.Floor;
import at.ixdavan.bauinf.model.ips.RegionNode;
import at.ixdavan.bauinf.model.ips.CoordinateTransform;
import at.ixdavan.bauinf.utils.ApplicationState;
import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.UtmCoordinate;
import at.ixdavan.bauinf.utils.Vector2D;
import at.ixdavan.bauinf.utils.Vector3D;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

/**
 * The main map screen with a small mall database (two shops on the ground floor, a cafe on the
 * first floor of a two-floor building, a tour through the two shops, an offer and a route graph), opened in
 * GenericLbsApp (and MigrosApp) as the launcher opens a database.
 */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The shops' placements on their floors, by label. */
    private final Map<String, ElementPlacement> placements = new HashMap<String, ElementPlacement>();

    /** The type of the mall's home screen. */
    private ScreenProperties.Type screenType = ScreenProperties.Type.GEO;

    /** What a tap on the pharmacy does instead of selecting it, if set. */
    private ElementAction pharmacyAction;

    @Before
    public void stopEarlierBackend() {
        // the app's own shutdown, so no service or database an earlier test left open is reused
        BackgroundService.shutdown();
        CadmsDB.reset();
        // the app reads the screen's size once per process; a test's own screen is read anew
        ReflectionHelpers.setStaticField(AppHelper.class, "displayMetrics", null);
    }

    @After
    public void stopBackend() {
        // what the service's onDestroy does; ServiceController.destroy() would idle the main looper,
        // which a list's smooth scroll keeps busy for ever in Robolectric
        BackgroundService.shutdown();
        ObjectOfInterest.clearAll();
        CadmsDB.reset();
    }

    @Test
    public void tappedPoiIsSelectedAndBackReturns() throws Exception {
        LbsActivity map = open(GenericLbsApp.class);
        PlacedPoi pharmacy = placed(map, "Pharmacy");
        PlacedPoi bakeryPoi = placed(map, "Bakery");
        // the plan fills the screen down to the sliding panel, which leaves it more than half
        Bitmap picture = picture(map, "map_with_pois");
        int panelTop = ((android.view.ViewGroup) map.findViewById(ViewIds.sliding_layout)).getChildAt(1).getTop();
        assertTrue(panelTop + " of " + picture.getHeight(), panelTop > picture.getHeight() / 2);
        // the site plan's light ground shows around the building, whose floor area is drawn over it
        int[] ground = map.resetOverlays().pointToScreen(new Vector2D(-5, 50));
        assertTrue(Integer.toHexString(picture.getPixel(ground[0], ground[1])), isPlanGround(picture.getPixel(ground[0], ground[1])));
        // each shop is marked where it is, with a dark dot on the light floor
        int[] bakery = map.resetOverlays().pointToScreen(bakeryPoi.getPosition());
        assertTrue(Integer.toHexString(picture.getPixel(bakery[0], bakery[1])),
                android.graphics.Color.red(picture.getPixel(bakery[0], bakery[1])) < 0x80);
        tap(map, bakeryPoi);
        assertEquals("Bakery", map.getCurrentPoi().getLabel());
        // the chosen shop stays on the map: the location pin stands on it
        picture = picture(map, "map_after_tap");
        bakery = map.resetOverlays().pointToScreen(bakeryPoi.getPosition());
        assertTrue(Integer.toHexString(picture.getPixel(bakery[0], bakery[1] - 3)), isPin(picture.getPixel(bakery[0], bakery[1] - 3)));
        tap(map, pharmacy);
        assertEquals("Pharmacy", map.getCurrentPoi().getLabel());
        assertTrue(map.hasPreviousPoi());
        // the history holds the levels walked, not the shops picked side by side: back leaves the shops
        for (int action : new int[] {android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.ACTION_UP}) {
            map.getWindow().getDecorView().dispatchKeyEvent(new android.view.KeyEvent(action, android.view.KeyEvent.KEYCODE_BACK));
        }
        idle();
        assertEquals("Shops", map.getCurrentPoi().getLabel());
        assertFalse(map.isFinishing());
    }

    /** 1000 px tall: a screen on which the app offers Down and Up (a narrower one offers only the floor dialog). */
    @Test
    @Config(qualifiers = "h1000dp")
    public void eachFloorChosenInTheFloorDialogShowsItsPois() throws Exception {
        LbsActivity map = open(GenericLbsApp.class);
        assertEquals(2, map.getSortedPoints().size());
        // a shop chosen on the ground floor, then the floor above picked in the dialog
        tap(map, placed(map, "Bakery"));
        chooseFloor(map, "First floor");
        assertEquals("First floor", map.getActiveControl().getSelectedFloor().getLabel());
        assertEquals("[Cafe]", visibleLabels(map));
        assertMarked(map, "map_first_floor", "Cafe", "Bakery");
        // the Down button steps to the floor below, Up back to the floor above a shop chosen there
        ScreenTest.press(map.findViewById(ViewIds.nextLowerFloorFrame));
        assertEquals("Ground floor", map.getActiveControl().getSelectedFloor().getLabel());
        chooseFloor(map, "Ground floor");
        assertEquals("[Bakery, Pharmacy]", visibleLabels(map));
        assertMarked(map, "map_ground_floor", "Bakery", "Cafe");
        tap(map, placed(map, "Pharmacy"));
        ScreenTest.press(map.findViewById(ViewIds.nextUpperFloorFrame));
        await(() -> "First floor".equals(map.getActiveControl().getSelectedFloor().getLabel()));
        assertEquals("[Cafe]", visibleLabels(map));
        assertMarked(map, "map_up", "Cafe", "Pharmacy");
    }

    /** The picture marks the shown shop with a dark dot on the floor's area, drawn where the other floor's shop lies. */
    private void assertMarked(LbsActivity map, String name, String shown, String other) throws Exception {
        Bitmap picture = picture(map, name);
        int[] at = map.resetOverlays().pointToScreen(new Vector2D(placements.get(shown).getPositions().get(0).getLocalX(), 50));
        int[] not = map.resetOverlays().pointToScreen(new Vector2D(placements.get(other).getPositions().get(0).getLocalX(), 50));
        assertTrue(shown + " " + Integer.toHexString(picture.getPixel(at[0], at[1])), android.graphics.Color.red(picture.getPixel(at[0], at[1])) < 0x80);
        assertTrue(other + " " + Integer.toHexString(picture.getPixel(not[0], not[1])), android.graphics.Color.red(picture.getPixel(not[0], not[1])) > 0xC0 && !isPlanGround(picture.getPixel(not[0], not[1])));
    }

    /** Picks the floor in the dialog that the selected floor's button opens, then zooms to the whole map. */
    private static void chooseFloor(LbsActivity map, String floor) throws Exception {
        settle(map);
        ScreenTest.press(map.findViewById(ViewIds.showFloorSelectionFrame));
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ScreenPicture.save(dialog.getWindow().getDecorView(), "map_floor_dialog");
        ListView rows = dialog.getListView();
        int row = 0;
        while (!floor.equals(rows.getAdapter().getItem(row))) {
            row++;
        }
        ScreenTest.press(rows.getChildAt(row));
        await(() -> floor.equals(((android.widget.TextView) map.findViewById(ViewIds.selectedFloorLabel)).getText().toString()));
        ScreenTest.press(map.findViewById(ViewIds.buttonZoomAllContentFrame));
    }

    private static String visibleLabels(LbsActivity map) {
        List<String> labels = new ArrayList<String>();
        for (PlacedPoi poi : map.getVisibleLois()) {
            labels.add(poi.getInterest().getLabel());
        }
        java.util.Collections.sort(labels);
        return labels.toString();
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
        // the search drawer, opened with the map's search button
        slide(map, map.findViewById(ViewIds.searchButtonFrame));
        picture(map, "map_search");
    }

    @Test
    public void myListAndFavouritesHoldTheirPois() throws Exception {
        LbsActivity map = open(GenericLbsApp.class);
        ObjectOfInterest pharmacy = placed(map, "Pharmacy").getInterest();
        tap(map, placed(map, "Bakery"));
        ObjectOfInterest bakery = map.getCurrentPoi();
        map.addToMyList(bakery);
        map.addToFavorites(bakery);
        assertTrue(map.isInMyList(bakery));
        assertTrue(map.isFavorite(bakery));
        // the list shown on the map as the drawer's "show on map" does (the app keeps that button gone: FilterMenuBar.bindWatchlist)
        map.runOnUiThread(map::showMyList);
        idle();
        assertEquals("Bakery", map.getMyListPoi().getChildren().get(0).getLabel());
        // a second poi added to the shown list keeps its first one selected, not the empty list's note
        map.addToMyList(pharmacy);
        idle();
        assertEquals("Bakery", map.getCurrentPoi().getLabel());
        // the filter drawer on the user's list, opened with its tab
        slide(map, map.findViewById(ViewIds.searchButtonFrame));
        ScreenTest.press(map.findViewById(ViewIds.myListBtnFrame));
        picture(map, "map_my_list");
        map.removeFromMyList(bakery);
        assertFalse(map.isInMyList(bakery));
        assertTrue(map.isFavorite(bakery));
    }

    @Test
    public void routeThroughMyListVisitsItsShops() throws Exception {
        LbsActivity map = open(GenericLbsApp.class);
        PlacedPoi pharmacy = placed(map, "Pharmacy");
        tap(map, placed(map, "Bakery"));
        map.addToMyList(map.getCurrentPoi());
        tap(map, pharmacy);
        map.addToMyList(map.getCurrentPoi());
        // the start as the crosshair sets it, below the corridor's west end
        CoordinateTransform toGlobal = ApplicationState.getLocalToGlobal();
        map.updatePosition(toGlobal.transformPoint(new Vector3D(10, 5, 0)), true);
        // the note "Added to my list" over the top bar is hidden with its button
        ScreenTest.press(map.findViewById(ViewIds.hideStatusBarBtn));
        // the filter drawer, rebound when it has settled open, offers "route through my list" on its list tab
        slide(map, map.findViewById(ViewIds.searchButtonFrame));
        ScreenTest.press(map.findViewById(ViewIds.myListBtnFrame));
        ScreenTest.press(map.findViewById(ViewIds.routeThroughWatchListFrame));
        // from the start through the list's shops, in the list's order, along the branches and the corridor
        assertEquals("[10,5, 10,20, 10,50, 10,20, 60,20, 60,50]", route(map));
    }

    @Test
    public void toursAndOffersAreOfferedInTheFilterDrawer() throws Exception {
        LbsActivity map = open(GenericLbsApp.class);
        assertEquals(View.VISIBLE, map.findViewById(ViewIds.myToursBtnFrame).getVisibility());
        assertEquals(View.VISIBLE, map.findViewById(ViewIds.specialOffersBtnFrame).getVisibility());
        // the tour the user picks in the drawer's tour list: its stops in the tour's order, its route shown
        ObjectOfInterest walk = map.getMyToursPoi().getChildren().get(0);
        List<String> stops = new ArrayList<String>();
        for (ObjectOfInterest stop : walk.getChildren()) {
            stops.add(stop.getLabel());
        }
        assertEquals("[Pharmacy, Bakery]", stops.toString());
        // a shop chosen on the map, then the drawer on the offers: their panel shows no "show on map" (only the
        // tours wire it), and a press where it stands, over the chosen shop, stays in the drawer
        PlacedPoi bakery = placed(map, "Bakery");
        tap(map, bakery);
        slide(map, map.findViewById(ViewIds.searchButtonFrame));
        ScreenTest.press(map.findViewById(ViewIds.specialOffersBtnFrame));
        View offers = map.findViewById(ViewIds.specialOffersFilterContent);
        View offersButton = offers.findViewById(ViewIds.activateFilterBtnFrame);
        assertFalse(offersButton.isShown());
        int[] shop = map.resetOverlays().pointToScreen(bakery.getPosition());
        int[] button = new int[2];
        offersButton.getLocationInWindow(button);
        assertTrue("the shop lies under the button", Math.hypot(button[0] + offersButton.getWidth() / 2 - shop[0],
                button[1] + offersButton.getHeight() / 2 - shop[1]) < 15);
        finger(map, offers, offersButton.getLeft() + offersButton.getWidth() / 2f, offersButton.getTop() + offersButton.getHeight() / 2f, 0);
        assertEquals("Bakery", map.getCurrentPoi().getLabel());
        assertFalse(map.resetOverlays().isInfoScreenVisible());
        // the drawer's tours tab, the tour picked by its name, and the list's "show on map" button
        ScreenTest.press(map.findViewById(ViewIds.myToursBtnFrame));
        View tours = map.findViewById(ViewIds.tourFilterContent);
        ScreenTest.press(((ListView) tours.findViewById(ViewIds.filterResultList)).getChildAt(0).findViewById(ViewIds.productName));
        picture(map, "map_tour_list");
        ScreenTest.press(tours.findViewById(ViewIds.activateFilterBtnFrame));
        assertEquals("Shop walk", map.getSelectedTour().getLabel());
        assertEquals("[60,50, 10,50]", route(map));
        frames(map); // the drawer slides shut
        ScreenPicture.assertRouteDrawn(picture(map, "map_tour"), map.resetOverlays(), 60, 50, 10, 50);
        // the offers shown on the map list the shop with an offer label; as the drawer's offers "show on map"
        // does, which the app keeps gone (FilterMenuBar.bindSpecialOffers)
        map.runOnUiThread(map::showOffers);
        idle();
        assertEquals(1, map.getCurrentLoiList().size());
        assertEquals("Pharmacy", map.getCurrentLoiList().get(0).getLabel());
        // a tour's Info in the drawer's tours list, back from the tour's stops, opens a sheet that draws the tour's name
        slide(map, map.findViewById(ViewIds.searchButtonFrame));
        ScreenTest.press(map.findViewById(ViewIds.myToursBtnFrame));
        ScreenTest.press(tours.findViewById(ViewIds.showParentList));
        ScreenTest.press(((ListView) tours.findViewById(ViewIds.filterResultList)).getChildAt(0).findViewById(ViewIds.poiActionShowPoiInfo));
        frames(map);
        picture(map, "map_tour_info");
        assertEquals("Shop walk", ((TextView) map.resetOverlays().getInfoScreen().findViewById(ViewIds.descriptionHeadlineText)).getText().toString());
    }

    @Test
    public void extendedSearchOfAShopLeavesTheShopWithoutChildren() throws Exception {
        pharmacyAction = new PerformExtendedSearchAction();
        LbsActivity map = open(GenericLbsApp.class);
        // a tap on the pharmacy opens the drawer's list for it: it has nothing below it, the list shows "no pois"
        ObjectOfInterest pharmacy = placed(map, "Pharmacy").getInterest();
        touch(map, placed(map, "Pharmacy"));
        frames(map);
        assertTrue(map.resetOverlays().isFilterMenuVisible());
        ListView list = map.findViewById(ViewIds.tourFilterContent).findViewById(ViewIds.filterResultList);
        assertEquals(map.getNoPoisInList(pharmacy), list.getAdapter().getItem(list.getCount() - 1));
        assertTrue(pharmacy.getChildren().isEmpty());
    }

    @Test
    public void routeFromTheInfoSheetLeadsToTheShop() throws Exception {
        LbsActivity map = open(GenericLbsApp.class);
        PlacedPoi pharmacy = placed(map, "Pharmacy");
        tap(map, pharmacy);
        // a second tap on the selected shop opens its info sheet
        touch(map, pharmacy);
        await(() -> map.resetOverlays().isInfoScreenVisible());
        // the user stands on the corridor
        map.updatePosition(ApplicationState.getLocalToGlobal().transformPoint(new Vector3D(30, 20, 0)), true);
        draw(map);
        View route = map.resetOverlays().getInfoScreen().findViewById(ViewIds.poiActionRouteTo);
        ScreenTest.press(route);
        // no route was shown, so none is cleared: the routing layer gets the new route only
        idle();
        assertFalse("route cleared", ShadowToast.showedToast(app.getString(ResourceIds.route_cleared)));
        // along the corridor, then up the pharmacy's branch; the line is drawn there
        assertEquals("[30,20, 60,20, 60,50]", route(map));
        ScreenPicture.assertRouteDrawn(picture(map, "map_route_to_pharmacy"), map.resetOverlays(), 30, 20, 60, 20, 60, 50);
    }

    @Test
    public void migrosVariantOpensThePlan() throws Exception {
        LbsActivity map = open(com.beltavio.android.lbs.activities.ezm.MigrosApp.class);
        // its map shows the site plan around the building too
        Bitmap picture = picture(map, "map_migros");
        int[] ground = map.resetOverlays().pointToScreen(new Vector2D(-5, 50));
        assertTrue(Integer.toHexString(picture.getPixel(ground[0], ground[1])), isPlanGround(picture.getPixel(ground[0], ground[1])));
        tap(map, placed(map, "Pharmacy"));
        assertEquals("Pharmacy", map.getCurrentPoi().getLabel());
    }

    @Test
    public void checklistItemIsTickedInTheList() throws Exception {
        // on a checklist screen the root is the checklist and its children ("Shops") its items
        screenType = ScreenProperties.Type.CHECKLIST;
        LbsActivity map = open(GenericLbsApp.class);
        settle(map);
        // the panel, dragged up by its handle bar (beside the handle's arrows), shows the list with its
        // rows' tick boxes and the status panel
        finger(map, map.findViewById(ViewIds.visibleDragView), 20, 12, 470);
        ListView list = map.findViewById(ViewIds.poiList);
        ObjectOfInterest shops = (ObjectOfInterest) list.getAdapter().getItem(0);
        assertEquals(ObjectOfInterest.CheckedState.UNCHECKED, shops.getCheckedState());
        View tick = list.getChildAt(0).findViewById(ViewIds.poiActionCheckListFrame);
        finger(map, tick, tick.getWidth() / 2f, tick.getHeight() / 2f, 0);
        assertEquals(ObjectOfInterest.CheckedState.CHECKED, shops.getCheckedState());
        assertEquals(1, map.getRootPoi().countChecked(ObjectOfInterest.CheckedState.CHECKED));
        // the status panel shows the share of ticked items
        ScreenPicture.save(map, "checklist");
        TextView percent = map.findViewById(ViewIds.checklistStatusPercent);
        assertTrue(percent.isShown() && percent.getLocalVisibleRect(new android.graphics.Rect()));
        assertEquals("100 %", percent.getText().toString());
    }

    @Test
    public void sliderHandleSwipesAndTapsStepThePanel() throws Exception {
        LbsActivity map = open(GenericLbsApp.class);
        settle(map);
        SlidingUpPanelLayout panel = map.findViewById(ViewIds.sliding_layout);
        View up = map.findViewById(ViewIds.sliderHandleUp);
        View down = map.findViewById(ViewIds.sliderHandleDown);
        View gallery = map.findViewById(ViewIds.poiGalleryFrame);
        assertEquals(PanelState.ANCHORED, panel.getPanelState());
        // a slanted swipe on the shown handle (the panel leaves it to the handle; a straight one drags
        // the panel itself) moves the panel one state up or down; the down handle lies over the up one
        int[] rises = {100, -100, 100, 0, 0, 0};
        PanelState[] states = {PanelState.EXPANDED, PanelState.ANCHORED, PanelState.EXPANDED, PanelState.COLLAPSED,
                PanelState.ANCHORED, PanelState.EXPANDED};
        for (int i = 0; i < rises.length; i++) {
            View handle = down.isShown() ? down : up;
            // the taps cycle the panel: expanded, collapsed, anchored, expanded; a finger is placed at
            // the handle's middle in the handle bar, as the up arrow is drawn turned
            finger(map, (View) handle.getParent(), handle.getLeft() + handle.getWidth() / 2f, handle.getTop() + handle.getHeight() / 2f,
                    rises[i] == 0 ? 0 : 150, rises[i]);
            assertEquals("gesture " + i, states[i], panel.getPanelState());
            // the gallery is covered while the panel is expanded and shows again when it comes down
            assertEquals("gallery after gesture " + i, states[i] != PanelState.EXPANDED, gallery.isShown());
        }
    }

    /** Opens a drawer with the shown button, as the user does once the screen has settled. */
    private static void slide(LbsActivity map, View button) throws InterruptedException {
        settle(map);
        ScreenTest.press(button);
        frames(map);
    }

    /** Draws the window frame by frame for a second: a drawer slides only as it is drawn. */
    private static void frames(LbsActivity map) {
        View window = map.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 20; frame++) {
            window.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static void finger(LbsActivity map, View view, float x, float y, int rise) {
        finger(map, view, x, y, 0, rise);
    }

    /**
     * A finger down on the view at (x, y) from its top left, moved right by slant and up by rise
     * pixels (0, 0: a tap) and lifted, through the window, a frame drawn after each event; then
     * the frames drawn meanwhile.
     */
    private static void finger(LbsActivity map, View view, float x, float y, int slant, int rise) {
        assertTrue(view + " is shown", view.isShown() && view.getWidth() > 0);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        x += at[0];
        y += at[1];
        long down = android.os.SystemClock.uptimeMillis();
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN : i == 11 ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE;
            android.view.MotionEvent event = android.view.MotionEvent.obtain(down, down + 20 * i, action, x + slant * Math.min(i, 10) / 10f,
                    y - rise * Math.min(i, 10) / 10f, 0);
            map.getWindow().getDecorView().dispatchTouchEvent(event);
            event.recycle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            draw(map);
        }
        for (int frame = 0; frame < 3; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            draw(map);
        }
    }

    /** The route the routing layer was given (its points' local x,y), once it is computed (a cleared route comes first). */
    private static String route(LbsActivity map) throws InterruptedException {
        Object routing = ReflectionHelpers.getField(map.resetOverlays(), "routingLayer");
        await(() -> ReflectionHelpers.getField(routing, "pendingPath") != null
                && !((Path) ReflectionHelpers.getField(routing, "pendingPath")).getPoints().isEmpty());
        List<String> corners = new ArrayList<String>();
        for (PathPoint p : ((Path) ReflectionHelpers.getField(routing, "pendingPath")).getPoints()) {
            corners.add(Math.round(p.getLocal().x) + "," + Math.round(p.getLocal().y));
        }
        return corners.toString();
    }

    /** The site plan's light ground (0xF0E6C8, yellowish), unlike the grey plan polygon and white. */
    private static boolean isPlanGround(int c) {
        return android.graphics.Color.blue(c) < android.graphics.Color.green(c) - 0x10 && android.graphics.Color.blue(c) > 0x80;
    }

    /** The location pin's mustard (0xBD9F28). */
    private static boolean isPin(int c) {
        return android.graphics.Color.red(c) > 0x80 && android.graphics.Color.green(c) > 0x60 && android.graphics.Color.blue(c) < 0x40;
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
        root.save();
        PoiCategory topology = new PoiCategory("Building", "");
        topology.save();
        PoiCategory ground = new PoiCategory("Ground floor", "0.0.0");
        topology.addChild(ground);
        ground.save();
        PoiCategory first = new PoiCategory("First floor", "0.0.1");
        topology.addChild(first);
        first.save();
        // the building model: two floors of 100 x 100 m
        RegionNode region = new RegionNode(0);
        Building building = new Building(0);
        region.addChild(building);
        for (int f = 0; f <= 1; f++) {
            Floor floor = new Floor(f);
            floor.setLabel(f == 0 ? "Ground floor" : "First floor");
            floor.addChild(IpsTestSupport.rectangle(1, 0, 0, 100, 100, 3 * f));
            building.addChild(floor);
        }
        IpsModel model = new IpsModel("mall", location);
        model.setModel(region);
        model.save();
        // the route graph of the ground floor (a corridor from (10,20) to (60,20), a branch up to each
        // shop): routes are offered
        Graph corridor = new Graph();
        corridor.setLocation(location);
        GraphPoint west = VenueDb.node(location, 10, 20);
        GraphPoint east = VenueDb.node(location, 60, 20);
        corridor.addEdge(new GraphEdge(west, east));
        corridor.addEdge(new GraphEdge(west, VenueDb.node(location, 10, 50)));
        corridor.addEdge(new GraphEdge(east, VenueDb.node(location, 60, 50)));
        corridor.save();
        ScreenProperties home = new ScreenProperties("Mall", topology, root, root, screenType, true,
                true, true, EnumSet.allOf(ScreenProperties.ViewMode.class), ScreenProperties.ViewMode.SPLIT, 0, location);
        assertTrue(home.save());
        // the site plan: 200 x 200 pixels for the building's 100 x 100 m and 10 m around it, pixel y
        // down, local y up
        DbImage plan = new DbImage("Ground floor plan", location);
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D walls = image.createGraphics();
        walls.setColor(new java.awt.Color(0xF0E6C8)); // a light floor with dark walls
        walls.fillRect(0, 0, 200, 200);
        walls.setColor(java.awt.Color.DARK_GRAY);
        walls.drawRect(0, 0, 199, 199);
        walls.drawLine(0, 60, 200, 60);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        plan.setImageFile(png.toByteArray());
        plan.setImageSize(200, 200);
        plan.setPixelToLocalTx(new Matrix3x3(new double[][] {{0.6, 0, -10}, {0, -0.6, 110}, {0, 0, 1}}));
        assertTrue(plan.save());
        poi("Mall", "", null, null, root, null, home, 0);
        PoiCategory shops = poi("Shops", "all shops", null, null, root, null, home, 0);
        poi("Bakery", "bread and cake", "bread", "4001", shops, ground, home, 10);
        poi("Pharmacy", "medicine", "medicine", "4002", shops, ground, home, 60);
        poi("Cafe", "coffee", null, null, shops, first, home, 30);
        // the tour stops at the pharmacy, then at the bakery: its points are related to their placements
        Path tour = new Path();
        tour.setLabel("Shop walk");
        tour.setLocation(location);
        tour.addPoint(new PathPoint(new Vector3D(60, 50, 0), new UtmCoordinate(47.0707 + 50 / 111000.0, 15.4395 + 60 / 75700.0, 0)));
        tour.addPoint(new PathPoint(new Vector3D(10, 50, 0), new UtmCoordinate(47.0707 + 50 / 111000.0, 15.4395 + 10 / 75700.0, 0)));
        tour.save();
        assertTrue(new PlacementPathPointRelation(placements.get("Pharmacy"), tour.getPoints().get(0)).save());
        assertTrue(new PlacementPathPointRelation(placements.get("Bakery"), tour.getPoints().get(1)).save());
        db.commit();
        db.close();
        CadmsDB.reset();
        return new File(dir, "mall.h2.db");
    }

    /** A POI in its own category below the parent (or the parent's own POI when floor is null); placements keeps its placement. */
    private PoiCategory poi(String label, String text, String tag, String barcode, PoiCategory parent,
            PoiCategory floor, ScreenProperties screen, double x) {
        PoiCategory category = parent;
        if (!parent.getLabel().equals(label)) {
            category = new PoiCategory(label, text, (int) x);
            parent.addChild(category);
            category.save();
        }
        POI poi = new POI(label, text);
        poi.findCategoryOn(category, screen);
        if (tag != null) {
            poi.addAdditionalInfo(new AdditionalInfo(tag, AddInfoFunction.Type.TAG.getValue()));
            poi.addAdditionalInfo(new AdditionalInfo(barcode, AddInfoFunction.Type.BARCODE.getValue()));
        }
        if ("medicine".equals(tag)) {
            poi.addAdditionalInfo(new AdditionalInfo("-20%", AddInfoFunction.Type.OFFER_LABEL.getValue()));
        }
        if ("Pharmacy".equals(label) && pharmacyAction != null) {
            assertTrue(pharmacyAction.save());
            poi.setAction(screen, category, pharmacyAction);
        }
        assertTrue(poi.save() && poi.getElement(screen, true).saveForced(true));
        if (floor != null) {
            double lon = 15.4395 + x / 75700.0;
            ElementPlacement placement = new ElementPlacement(Arrays.asList(new AreaPosition(47.0707 + 50 / 111000.0, lon, 0.0, x, 50.0, 0.0)),
                    ElementPlacement.Type.POSITION, floor, poi.getElement(screen, false));
            assertTrue(placement.save());
            placements.put(label, placement);
        }
        return category;
    }

    /** Starts the map screen with the database, as the launcher's tile does, and its backend. */
    private LbsActivity open(Class<? extends LbsActivity> variant) throws Exception {
        // the launcher's resume (BELTAVIOLbsAppLauncher.onResume) sets the helper up and reads the
        // configuration afresh, so no database folder set by an earlier screen of this process is used
        AppHelper.setup(Robolectric.buildActivity(Activity.class).setup().get(), app.getString(ResourceIds.spot_app_name),
                app.getString(ResourceIds.spot_app_data_folder_name), app.getString(ResourceIds.app_base64_key),
                app.getString(ResourceIds.app_expansion_file_1_app_version), app.getString(ResourceIds.app_expansion_file_1_size_bytes),
                app.getString(ResourceIds.app_expansion_file_2_app_version), app.getString(ResourceIds.app_expansion_file_2_size_bytes));
        DatabaseManager.loadConfigurations(true);
        File db = createDb();
        Intent intent = new Intent(app, variant).putExtra("DbToLoadName", db.getName());
        LbsActivity map = Robolectric.buildActivity(variant, intent).setup().get();
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(BackgroundService.class, started).create().startCommand(0, 1);
        draw(map);
        await(() -> map.isFinishing() || (map.getCurrentScreen() != null && map.getRootPoi() != null
                && map.getCurrentPoi() != null && map.resetOverlays().isViewInitialized()));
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
        touch(map, poi);
        await(() -> map.getCurrentPoi() != before);
    }

    private static void touch(LbsActivity map, PlacedPoi poi) throws InterruptedException {
        settle(map);
        map.resetOverlays().zoomToMap(false); // the user zooms out to the whole plan
        draw(map);
        // a finger down and up on the POI's pixel of the screen, through the activity's views
        int[] pixel = map.resetOverlays().pointToScreen(poi.getPosition());
        int[] origin = new int[2];
        map.resetOverlays().getLocationInWindow(origin);
        long down = android.os.SystemClock.uptimeMillis();
        for (long at : new long[] {down, down + 50}) {
            android.view.MotionEvent event = android.view.MotionEvent.obtain(down, at, at == down ? android.view.MotionEvent.ACTION_DOWN
                    : android.view.MotionEvent.ACTION_UP, origin[0] + pixel[0], origin[1] + pixel[1], 0);
            map.getWindow().getDecorView().dispatchTouchEvent(event);
            event.recycle();
        }
        // no second tap follows: the gesture detector confirms the single tap
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(android.view.ViewConfiguration.getDoubleTapTimeout() + 50));
    }

    /**
     * Draws the screen frame by frame until it shows what the user sees before touching it: the
     * splash screen gone, the sliding panel settled and the map centred in the part it leaves.
     */
    private static void settle(LbsActivity map) throws InterruptedException {
        await(() -> map.resetOverlays().isViewInitialized() && !map.resetOverlays().splashScreenLayout.isShown());
        for (int frame = 0; frame < 2; frame++) {
            draw(map);
            idle();
        }
        await(() -> map.resetOverlays().isViewInitialized());
        draw(map);
    }

    /** What the map screen shows, saved under target/screens. */
    private static Bitmap picture(LbsActivity map, String name) throws InterruptedException {
        settle(map);
        return ScreenPicture.save(map, name);
    }

    /** Draws the map as the system does (Robolectric does not): the view takes its bounds from the canvas. */
    private static void draw(LbsActivity map) {
        map.resetOverlays().draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
    }

    /**
     * Runs the main looper's due tasks, at most a bounded number: a list's smooth scroll reposts
     * itself on every frame where Robolectric's list does not move, so idle() would never end.
     */
    private static void idle() {
        org.robolectric.shadows.ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 200 && !looper.isIdle(); i++) {
            looper.runOneTask();
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            org.robolectric.shadows.ShadowLooper looper = shadowOf(Looper.getMainLooper());
            for (int i = 0; i < 50 && !looper.getNextScheduledTaskTime().isZero(); i++) {
                looper.runOneTask(); // the next task, due now or later (the clock moves to it)
            }
            Thread.sleep(20);
        }
        idle();
    }
}
