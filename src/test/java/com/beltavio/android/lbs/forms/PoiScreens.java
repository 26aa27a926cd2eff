/*
 * Base for the POI screen tests. Before each test it brings up a plain calling activity and loads
 * the settings. It then points the user data folder and a new database at temporary folders and
 * saves a category, a floor location and a GEO screen. After each test it clears the
 * ObjectOfInterest instances, closes the database and clears its caches. Subclasses put POIs on
 * the screen with place and open screens with start, and both need openDb to have run first.
 */
package com.beltavio.android.lbs.forms;

import android.app.Activity;
import android.content.Intent;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.Location;
import at.ixdavan.bauinf.db.POI;
import at.ixdavan.bauinf.db.poi.PoiCategory;
import at.ixdavan.bauinf.db.screen.ScreenProperties;
import at.ixdavan.bauinf.utils.ConfigRegistry;

import com.beltavio.android.backend.backendAccess.DatabaseManager;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.lbs.ScreenTest;
import com.beltavio.android.lbs.poi.ObjectOfInterest;

import java.util.EnumSet;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

/**
 * What the map screen hands the POI screens: an open database with a screen and a POI on it, the
 * app's helper bound to the calling activity, and the user data folder from the settings.
 */
public abstract class PoiScreens extends ScreenTest {

    /**
     * JUnit makes a new temporary folder for every test and deletes it afterwards, so user data
     * and database files never carry over between tests.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    protected Activity caller;
    protected CadmsDB db;
    protected PoiCategory screenRoot;
    protected ScreenProperties screen;

    @Before
    public void openDb() throws Exception {
        // The empty activity serves as AppHelper's context and as the source of the intents
        // subclasses send.
        caller = Robolectric.buildActivity(Activity.class).setup().get();
        AppHelper.init(caller);
        // The settings are loaded first, so the data_store_dir written next goes into the General
        // config that was just loaded.
        DatabaseManager.loadConfigurations(true);
        ConfigRegistry.getConfig("General").setProperty("data_store_dir", dir.newFolder("userdata").getAbsolutePath());
        db = CadmsDB.open(dir.newFolder("db").getAbsolutePath(), UUID.randomUUID());
        screenRoot = new PoiCategory("Building", "");
        screenRoot.save();
        Location floor = db.saveLocation(new Location(null, "Floor 0", "", 2, null, null, null, null, null));
        // The screen uses screenRoot for both category arguments, offers every view mode with
        // SPLIT chosen, and stands on the floor location.
        screen = new ScreenProperties("Ground floor", null, screenRoot, screenRoot, ScreenProperties.Type.GEO, true,
                true, true, EnumSet.allOf(ScreenProperties.ViewMode.class), ScreenProperties.ViewMode.SPLIT, 0, floor);
        screen.save();
        // what DatabaseManager notes at the start of a database: its file name and app name
        ConfigRegistry.getConfig("General").setProperty("db_file_name", "facility");
        AppHelper.cacheAppName(AppHelper.getDbFileName(), "Facility");
        // Starts each test without ObjectOfInterest instances left over from an earlier one.
        ObjectOfInterest.clearAll();
    }

    @After
    public void closeDb() {
        ObjectOfInterest.clearAll();
        // Closing comes before clearing the caches, and the temporary folders are deleted only
        // after this method.
        db.close();
        CadmsDB.clearCaches();
    }

    /** A POI placed on the screen under its own category, saved and committed. */
    protected ObjectOfInterest place(POI poi) throws Exception {
        // Each POI gets its own category named after its label, and the returned ObjectOfInterest
        // is looked up by that category. The POI is saved and committed before the lookup.
        PoiCategory category = new PoiCategory(poi.getLabel(), "");
        category.save();
        poi.findCategoryOn(category, screen);
        poi.save();
        db.commit();
        return ObjectOfInterest.forCategory(category);
    }

    /** Builds the screen with the intent its caller sent. */
    protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup takes the activity through create, start and resume; idle then runs the work it
        // posted while starting.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** The texts a screen or dialog shows, separated by '|'. */
    protected static String texts(android.view.View view) {
        // Visible text views add their text followed by '|', and visible groups add their
        // children's texts in order. Hidden views add nothing, and neither does anything below
        // them. For example, a visible group holding a visible "A" and a hidden "B" gives "A|".
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() == android.view.View.VISIBLE && view instanceof android.widget.TextView) {
            out.append(((android.widget.TextView) view).getText()).append('|');
        } else if (view.getVisibility() == android.view.View.VISIBLE && view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
