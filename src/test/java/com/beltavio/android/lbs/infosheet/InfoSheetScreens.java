/*
 * Builds a mall database file in the app's databases folder on external storage. It then starts
 * GenericLbsApp on that file, runs the BackgroundService the activity asked for, waits for the map
 * screen, and opens one shop's info sheet through openPoi. A Shop filler lets each test add
 * content to the shop's POI before it is saved. The controller, activity and service are kept in
 * fields so closeMap can tear them down, and CadmsDB.reset runs both after the file is built and
 * after each test. Further helpers supply a form template, an HTML description, a one-question
 * quiz, a PNG and drawing, because Robolectric never draws on its own.
 */
package com.beltavio.android.lbs.infosheet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.Location;
import at.ixdavan.bauinf.db.POI;
import at.ixdavan.bauinf.db.poi.AddInfoFunction;
import at.ixdavan.bauinf.db.poi.AdditionalInfo;
import at.ixdavan.bauinf.db.poi.question.Answer;
import at.ixdavan.bauinf.db.poi.question.AnswerType;
import at.ixdavan.bauinf.db.poi.question.Question;
import at.ixdavan.bauinf.db.poi.question.QuestionGroup;
import at.ixdavan.bauinf.db.poi.question.QuestionType;
import at.ixdavan.bauinf.db.poi.PoiCategory;
import at.ixdavan.bauinf.db.screen.ScreenProperties;

import com.beltavio.android.app.VenueDb;
import com.beltavio.android.backend.BackgroundService;
import com.beltavio.android.backend.backendAccess.DatabaseManager;
import com.beltavio.android.lbs.ResourceIds;
import com.beltavio.android.lbs.ScreenTest;
import com.beltavio.android.lbs.activities.LbsActivity;
import com.beltavio.android.lbs.activities.generic.GenericLbsApp;
import com.beltavio.android.lbs.poi.ObjectOfInterest;
import com.beltavio.android.lbs.views.layers.interaction.InfoScreenLayout;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.EnumSet;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/**
 * The map screen as the launcher opens a database (GenericLbsApp with the database's file name
 * and its backend service), holding shops whose info sheets the tests open through the activity's
 * own openPoi, as a tap on a POI does.
 */
public abstract class InfoSheetScreens extends ScreenTest {

    /**
     * Robolectric's application, used as the context for resources, intents and shadows.
     */
    protected final Application app = RuntimeEnvironment.getApplication();
    protected ActivityController<GenericLbsApp> controller;
    protected LbsActivity map;
    private ServiceController<BackgroundService> service;

    @After
    public void closeMap() {
        // The null checks cover tests that failed before openShop built the activity or the
        // service.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
        ObjectOfInterest.clearAll();
        CadmsDB.reset();
    }

    /** Fills the shop (a POI below the screen's root) before the database is closed. */
    protected interface Shop {
        void fill(POI shop) throws Exception;
    }

    /** A mall database with one screen; its root holds the shop, filled by the filler. */
    private void createDb(String name, String label, Shop filler) throws Exception {
        // The activity later receives only the file name, so the file is created in the app's data
        // folder under databases; mkdirs creates that path when it is missing.
        File dir = new File(Environment.getExternalStorageDirectory(),
                app.getString(ResourceIds.spot_app_data_folder_name) + "/databases");
        dir.mkdirs();
        CadmsDB db = CadmsDB.open(dir.getAbsolutePath(), name, UUID.randomUUID());
        Location location = db.saveLocation(new Location(null, "Mall", "", 2, null, null, null, null, null, 47.0707, 15.4395));
        PoiCategory root = new PoiCategory("Mall", "");
        root.save();
        PoiCategory topology = new PoiCategory("Building", "");
        topology.save();
        // The ground floor is a child of the topology category, and the topology category, not the
        // root, goes to the screen as its second argument.
        PoiCategory ground = new PoiCategory("Ground floor", "0.0.0");
        topology.addChild(ground);
        ground.save();
        ScreenProperties home = new ScreenProperties("Mall", topology, root, root, ScreenProperties.Type.GEO, true,
                true, true, EnumSet.allOf(ScreenProperties.ViewMode.class), ScreenProperties.ViewMode.SPLIT, 0, location);
        // save reports success, and asserting it stops the test here rather than later inside the
        // map screen.
        assertTrue(home.save());
        VenueDb.savePlan("Plan", location);
        POI mall = new POI("Mall", "");
        mall.findCategoryOn(root, home);
        // The mall POI and its element on the home screen must both be stored; the && makes a
        // failed POI save skip the element save and fail the assert.
        assertTrue(mall.save() && mall.getElement(home, true).saveForced(true));
        place(label, root, home, filler);
        // The data is committed, closed and the static state reset before the activity opens the
        // same file by name.
        db.commit();
        db.close();
        CadmsDB.reset();
    }

    private static void place(String label, PoiCategory parent, ScreenProperties screen, Shop filler) throws Exception {
        PoiCategory category = new PoiCategory(label, "Bread and cake");
        parent.addChild(category);
        category.save();
        POI poi = new POI(label, "");
        // The filler runs before the category is assigned and the POI is saved, so what it adds is
        // stored with the shop.
        filler.fill(poi);
        poi.findCategoryOn(category, screen);
        assertTrue(poi.save() && poi.getElement(screen, true).saveForced(true));
    }

    /**
     * Opens the map screen with a database holding the shop, as the launcher's tile does, and the
     * shop's info sheet, as a tap on it does.
     */
    protected InfoScreenLayout openShop(String label, Shop filler) throws Exception {
        // System.nanoTime gives every call its own database, and the activity's extra names the
        // file with the .h2.db suffix.
        String name = "mall" + System.nanoTime();
        createDb(name, label, filler);
        Intent intent = new Intent(app, GenericLbsApp.class).putExtra("DbToLoadName", name + ".h2.db");
        controller = Robolectric.buildActivity(GenericLbsApp.class, intent).setup();
        map = controller.get();
        // settings loaded by an earlier test in this run still name that test's storage folders
        DatabaseManager.loadConfigurations(true);
        // The activity's startService request is taken from the shadow application and run as a
        // real service through create and onStartCommand, with flags 0 and start id 1.
        service = Robolectric.buildService(BackgroundService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Waits until the activity either gave up by finishing or has a current screen and a root
        // POI. The assert after it reports the last toast as its message when the activity gave
        // up.
        await("the map screen", () -> map.isFinishing() || (map.getCurrentScreen() != null && map.getRootPoi() != null));
        assertFalse(String.valueOf(ShadowToast.getTextOfLatestToast()), map.isFinishing());
        draw();
        ObjectOfInterest shop = null;
        // The last child whose label matches wins; if none matches, shop stays null and is passed
        // on as is.
        for (ObjectOfInterest poi : map.getRootPoi().getChildren()) {
            shop = label.equals(poi.getLabel()) ? poi : shop;
        }
        return open(shop);
    }

    /** Opens the POI's info sheet as a tap on the POI does (LbsActivity.openPoi). */
    protected InfoScreenLayout open(ObjectOfInterest poi) throws Exception {
        // openPoi runs on the UI thread, where a tap's handler would run, and idle then runs what
        // it posted.
        map.runOnUiThread(() -> map.openPoi(poi));
        idle();
        InfoScreenLayout sheet = map.resetOverlays().getInfoScreen();
        // Polls until the sheet reports itself visible, then draws once more so its views are laid
        // out.
        await("the info sheet", () -> sheet.isVisible());
        draw();
        return sheet;
    }

    /** A form template stored with a POI: one comment field. */
    protected static final String FORM = "<form uniqueName=\"0b0e6a1c-1c55-4d43-8a11-5f2b1f0e3c09\" version=\"1\">"
            + "<meta></meta><displayOptions><title><value>Damage report</value></title></displayOptions>"
            + "<fields><text uniqueName=\"6f1d2c3b-4a59-4e6f-8a7b-9c0d1e2f3a49\" name=\"comment\"><userValue></userValue></text>"
            + "</fields></form>";

    /** The shop's description, an HTML info. */
    protected static void describe(POI shop) {
        // The info is stored under the HTML_INFO type value. Its single paragraph is what the
        // description page shows and what the read-out speaks.
        AdditionalInfo html = new AdditionalInfo("info", AddInfoFunction.Type.HTML_INFO.getValue());
        html.setDescription("<html><body><p>Fresh bread every morning.</p></body></html>");
        shop.addAdditionalInfo(html);
    }

    /** A question group "Goods" with one single-choice question: "Bread?" yes (right) or no. */
    protected static QuestionGroup quiz() {
        // The second argument of selectAnswer marks the answer right (true) or wrong (false).
        Question bread = new Question(QuestionType.SINGLE_CHOICE);
        bread.setContent("Bread?");
        bread.getAnswers().selectAnswer(new Answer(AnswerType.PREDEFINED, "yes", null), true);
        bread.getAnswers().selectAnswer(new Answer(AnswerType.PREDEFINED, "no", null), false);
        QuestionGroup goods = new QuestionGroup("Goods");
        goods.setContent("What is sold here?");
        goods.getQuestionLink().addItem(bread);
        return goods;
    }

    /** A small PNG picture. */
    protected static byte[] png() throws java.io.IOException {
        // A new TYPE_INT_RGB image has all pixels zero, so this is a black 40 by 30 PNG encoded in
        // memory. Tests compare stored files against a second call, which relies on equal images
        // giving equal bytes.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        return png.toByteArray();
    }

    /** Draws the map screen as the system does (Robolectric does not). */
    protected void draw() {
        // The first idle lets pending layout run before the overlays draw onto a 320 by 470 ARGB
        // bitmap; the second runs the work drawing posted.
        idle();
        map.resetOverlays().draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
        idle();
    }

    /** The texts a view shows, separated by '|'. */
    protected static String texts(View view) {
        // Works the same way as PoiScreens.texts: the text of visible text views in order, each
        // followed by '|', and nothing from hidden subtrees.
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE && view instanceof android.widget.TextView) {
            out.append(((android.widget.TextView) view).getText()).append('|');
        } else if (view.getVisibility() == View.VISIBLE && view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
