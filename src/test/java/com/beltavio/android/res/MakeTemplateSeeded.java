/*
 * Builds a new H2 database in the folder given as the first argument. It saves a floor location, a
 * white 256 × 256 PNG linked to it as a georeferenced map, a root POI category, a GEO home screen
 * using that category, and a marker POI placed on the screen. Each object saves itself into the
 * database opened at the start, and one commit at the end keeps them all.
 */
package com.beltavio.android.res;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.DbImage;
import at.ixdavan.bauinf.db.Picture;
import at.ixdavan.bauinf.db.PictureFile;
import at.ixdavan.bauinf.db.Location;
import at.ixdavan.bauinf.db.POI;
import at.ixdavan.bauinf.db.app.AppText;
import at.ixdavan.bauinf.db.app.AppTextFunction;
import at.ixdavan.bauinf.db.poi.AddInfoFunction;
import at.ixdavan.bauinf.db.poi.AdditionalInfo;
import at.ixdavan.bauinf.db.poi.PoiCategory;
import at.ixdavan.bauinf.db.screen.ScreenProperties;
import at.ixdavan.bauinf.utils.UtmCoordinate;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.EnumSet;
import java.util.UUID;
import javax.imageio.ImageIO;

/**
 * Writes the empty user database template: the schema of CadmsDB, one floor location with a local
 * origin and a plain white map picture, and the home screen showing it. The screen's root category "My places" takes the user's
 * POIs (its POI, placed on the screen, is marked APP_USER_POI_PARENT); its description "0.0.0" makes
 * it the topology category of floor 0.0.0 of the plan the app makes for a location without a model.
 * Usage: MakeTemplateSeeded DIR  (writes DIR/template.h2.db)
 */
public class MakeTemplateSeeded {
    public static void main(String[] a) throws Exception {
        // Needs the target folder as the first argument; without it a[0] throws.
        File dir = new File(a[0]);
        dir.mkdirs();
        // Each template gets a new random UUID.
        CadmsDB db = CadmsDB.open(dir.getAbsolutePath(), "template", UUID.randomUUID());
        // The location's latitude and longitude match the picture's first corner below, which
        // serves as the local origin.
        Location floor = db.saveLocation(new Location(null, "My map", "", 2, null, null, null, null, null, 47.0707, 15.4395));
        // a plain white map picture, about 220 m x 230 m from the origin, georeferenced by its corners
        BufferedImage white = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        // The default colour of a BufferedImage's graphics is white, so the fill makes the whole
        // picture white.
        white.getGraphics().fillRect(0, 0, 256, 256);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(white, "png", png);
        // Corners differ by 0.002° of latitude (about 222 m) and 0.003° of longitude (about 228 m
        // at 47°), which gives the roughly 220 m × 230 m picture.
        Picture map = new Picture(new PictureFile(png.toByteArray()), "My map", "", new UtmCoordinate(47.0707, 15.4395),
                new UtmCoordinate(47.0727, 15.4425), 256, 256);
        // A failed save throws before commit is reached.
        if (!new DbImage(floor, map, true).save()) throw new IllegalStateException("map picture not saved");
        PoiCategory root = new PoiCategory("My places", "0.0.0");
        root.save();
        // The one root category is passed for all three category arguments, and every view mode is
        // allowed, with SPLIT as the start mode.
        ScreenProperties home = new ScreenProperties("My map", root, root, root, ScreenProperties.Type.GEO, true,
                true, true, EnumSet.allOf(ScreenProperties.ViewMode.class), ScreenProperties.ViewMode.SPLIT, 0, floor);
        home.save();
        POI place = new POI("My places", "");
        place.findCategoryOn(root, home);
        place.addAdditionalInfo(new AdditionalInfo("ok", AddInfoFunction.Type.APP_USER_POI_PARENT.getValue()));
        // Both the POI and its element on the home screen must save, or the run stops before
        // commit.
        if (!place.save() || !place.getElement(home, true).saveForced(true)) throw new IllegalStateException("POI not saved");
        new AppText(AppTextFunction.TYPE.LOCAL_USER_DATABASE, "true").save();
        // Commits all the saves above in one step before the database is closed.
        db.commit();
        db.close();
    }
}
