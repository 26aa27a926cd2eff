/*
 * Builds a small venue database on disk with fixed content for tests. It holds an app name, a hall
 * with a local origin, a floor plan and a square track, a category tree, a geo screen, and a room
 * POI that carries a form file and a question group and is placed on the ground floor. create
 * saves each object after the ones it refers to: the location before the plan and track, the
 * categories before the screen, and the screen before the POI elements and the placement. It then
 * commits, closes and resets. node and savePlan both need a location whose local origin has been
 * set.
 */
package com.beltavio.android.app;

import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.DbImage;
import at.ixdavan.bauinf.db.GraphPoint;
import at.ixdavan.bauinf.db.Location;
import at.ixdavan.bauinf.db.Path;
import at.ixdavan.bauinf.db.PathPoint;
import at.ixdavan.bauinf.db.POI;
import at.ixdavan.bauinf.db.app.AppText;
import at.ixdavan.bauinf.db.app.AppTextFunction;
import at.ixdavan.bauinf.db.poi.AreaPosition;
import at.ixdavan.bauinf.db.poi.ElementPlacement;
import at.ixdavan.bauinf.db.poi.FileFunction;
import at.ixdavan.bauinf.db.poi.FileStore;
import at.ixdavan.bauinf.db.poi.MimeType;
import at.ixdavan.bauinf.db.poi.PoiCategory;
import at.ixdavan.bauinf.db.poi.PoiFile;
import at.ixdavan.bauinf.db.poi.question.Answer;
import at.ixdavan.bauinf.db.poi.question.AnswerType;
import at.ixdavan.bauinf.db.poi.question.Question;
import at.ixdavan.bauinf.db.poi.question.QuestionGroup;
import at.ixdavan.bauinf.db.poi.question.QuestionType;
import at.ixdavan.bauinf.db.screen.ScreenProperties;
import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.UtmCoordinate;
import at.ixdavan.bauinf.utils.Vector3D;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * The database a venue publishes for download (the walk scans its QR code): its app name, one
 * floor with a plan on a geo screen, and a room with a form to fill and a quiz question.
 */
public final class VenueDb {

    /**
     * Saved as the app name text of the database.
     */
    static final String NAME = "Scanned venue";
    /**
     * Used as the name of both the room category and its POI.
     */
    static final String ROOM = "Boiler room";
    /** The venue's track: a loop through the local corners (x, y, x, y, ...). */
    public static final String TRACK = "Morning loop";
    /**
     * Four (x, y) pairs in local coordinates: (20, 20), (80, 20), (80, 80) and (20, 80).
     */
    public static final double[] TRACK_CORNERS = {20, 20, 80, 20, 80, 80, 20, 80};
    /** The venue's form: a visit report with a required comment and a photo, sent by e-mail after its upload. */
    public static final String FORM = "<form uniqueName=\"0b0e6a1c-1c55-4d43-8a11-5f2b1f0e3c01\" version=\"1\">"
            + "<meta><afterUploadAction><sendEmail><to>office@example.org</to><replyTo></replyTo></sendEmail>"
            + "</afterUploadAction></meta>"
            + "<displayOptions><title><value>Visit report</value></title></displayOptions>"
            + "<fields><text uniqueName=\"6f1d2c3b-4a59-4e6f-8a7b-9c0d1e2f3a4b\" name=\"comment\">"
            + "<dataOptions><required>true</required></dataOptions><userValue></userValue></text>"
            + "<binary uniqueName=\"3c2b1a09-8f7e-4d6c-b5a4-938271605f4e\" name=\"photo\" type=\"picture\">"
            + "<dataOptions><sources><source>camera</source></sources></dataOptions><userValue></userValue></binary></fields>"
            + "</form>";

    private VenueDb() {
    }

    /** Writes dir/venue.h2.db and returns it. */
    public static File create(File dir) throws Exception {
        // The objects below are saved through their own save() calls between this open and the
        // commit at the end.
        CadmsDB db = CadmsDB.open(dir.getAbsolutePath(), "venue", UUID.randomUUID());
        new AppText(AppTextFunction.TYPE.APP_NAME, NAME).save();
        Location hall = new Location(null, "Hall", "", 1, null, null, null, null, null, 48.2082, 16.3738);
        // The local origin is the hall's own latitude and longitude, so local (0, 0) is that geo
        // point. It must be set before the plan, the track points and the nodes call
        // getLocalOriginPoint.
        hall.setLocalOrigin(new UtmCoordinate(48.2082, 16.3738));
        // From here on, only the returned instance is used.
        hall = db.saveLocation(hall);
        savePlan("Hall plan", hall);
        Path track = new Path();
        track.setLabel(TRACK);
        track.setLocation(hall);
        for (int i = 0; i < TRACK_CORNERS.length; i += 2) {
            Vector3D corner = new Vector3D(TRACK_CORNERS[i], TRACK_CORNERS[i + 1], 0);
            // Each path point keeps both its local corner and the geo coordinates that the origin
            // transform gives for it.
            track.addPoint(new PathPoint(corner, hall.getLocalOriginPoint().transformPoint(corner)));
        }
        track.save();
        PoiCategory root = new PoiCategory("Rooms", "");
        root.save();
        PoiCategory topology = new PoiCategory("Building", "");
        topology.save();
        PoiCategory ground = new PoiCategory("Ground floor", "0.0.0");
        topology.addChild(ground);
        ground.save();
        // The screen is saved only after the hall and all of its categories exist, and before any
        // POI element refers to it. The assert fails the test if saving fails.
        ScreenProperties screen = new ScreenProperties("Hall", topology, root, root, ScreenProperties.Type.GEO, true, true, true,
                EnumSet.allOf(ScreenProperties.ViewMode.class), ScreenProperties.ViewMode.SPLIT, 0, hall);
        assertTrue(screen.save());

        // the screen's list: the root category's own POI
        POI rooms = new POI("Rooms", "");
        rooms.findCategoryOn(root, screen);
        // Both the POI and its element on the screen must save. The && skips the element once the
        // POI fails.
        assertTrue(rooms.save() && rooms.getElement(screen, true).saveForced(true));

        PoiCategory room = new PoiCategory(ROOM, "", 10);
        root.addChild(room);
        room.save();
        POI poi = new POI(ROOM, "heating and water");
        // The form is stored as the UTF-8 bytes of FORM in a file named visit.xml and is tagged
        // with the form XML function.
        poi.getFileHolder().addItem(new PoiFile(poi, new FileStore("visit.xml", FORM.getBytes(StandardCharsets.UTF_8),
                MimeType.TYPE.applicationXML), FileFunction.TYPE.FORM_XML));
        QuestionGroup group = new QuestionGroup("Safety");
        group.setContent("Where is the main valve?");
        Question question = new Question(QuestionType.SINGLE_CHOICE);
        question.setContent("Next to the boiler?");
        // The answer "yes" is passed true and the answer "no" false.
        question.getAnswers().selectAnswer(new Answer(AnswerType.PREDEFINED, "yes", null), true);
        question.getAnswers().selectAnswer(new Answer(AnswerType.PREDEFINED, "no", null), false);
        group.getQuestionLink().addItem(question);
        poi.getQuestions().addItem(group);
        poi.findCategoryOn(room, screen);
        assertTrue(poi.save() && poi.getElement(screen, true).saveForced(true));
        // Using about 111000 m per degree of latitude, and about 74000 m per degree of longitude
        // at 48.2 degrees (111000 times cos 48.2), the room lies roughly 50 m north and 10 m east
        // of the hall's origin.
        assertTrue(new ElementPlacement(Arrays.asList(new AreaPosition(48.2082 + 50 / 111000.0, 16.3738 + 10 / 74000.0, 0.0, 10.0, 50.0, 0.0)),
                ElementPlacement.Type.POSITION, ground, poi.getElement(screen, false)).save());
        // The commit comes before close so the saved objects reach the file. The path is returned
        // only after the database is closed and reset.
        db.commit();
        db.close();
        CadmsDB.reset();
        return new File(dir, "venue.h2.db");
    }

    /** A node of a route graph at local (x, y) with its geo coordinates, as the graph editor stores it. */
    public static GraphPoint node(Location location, double x, double y) {
        GraphPoint node = new GraphPoint(null, null, null, null, x, y, 0.0);
        // This is the same origin transform that create uses for track points, so a node at a
        // track corner gets that path point's geo coordinates.
        node.setGeoCoordinates(location.getLocalOriginPoint().transformPoint(new Vector3D(x, y, 0)));
        return node;
    }

    /** Saves a floor plan of the location: 200 x 200 pixels for 100 x 100 m. */
    public static void savePlan(String label, Location location) throws Exception {
        DbImage plan = new DbImage(label, location);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A new BufferedImage is all black, so the plan is a plain dark square.
        ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "png", png);
        plan.setImageFile(png.toByteArray());
        plan.setImageSize(200, 200);
        // The matrix maps pixel (px, py) to local (0.5 px, 100 - 0.5 py). Pixel (0, 0) becomes
        // local (0, 100) and pixel (200, 200) becomes local (100, 0), so y is flipped to point up
        // and each pixel covers 0.5 m.
        plan.setPixelToLocalTx(new Matrix3x3(new double[][] {{0.5, 0, 0}, {0, -0.5, 100}, {0, 0, 1}}));
        assertTrue(plan.save());
    }
}
