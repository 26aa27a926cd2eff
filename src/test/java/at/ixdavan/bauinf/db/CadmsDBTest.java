/*
 * Tests CadmsDB against one database file in a class-wide temporary folder, opened once before all
 * tests under a random identity and closed after them. The tests share that database and its rows,
 * so each one creates its own objects with distinct labels and checks only those. reopen closes
 * the database, clears the caches and opens the same folder again, so values asserted after it are
 * read back through a fresh open; tests that only call clearCaches reread through the same open
 * database. Domain objects such as POI, PoiCategory and FileStore are stored through their own
 * save methods without a db argument, and db.commit is called before each reopen, export or
 * download run.
 */
package at.ixdavan.bauinf.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.db.poi.AddInfoFunction;
import at.ixdavan.bauinf.db.poi.AdditionalInfo;
import at.ixdavan.bauinf.db.poi.AreaPosition;
import at.ixdavan.bauinf.db.poi.ElementPlacement;
import at.ixdavan.bauinf.db.poi.FileFunction;
import at.ixdavan.bauinf.db.poi.PoiCategory;
import at.ixdavan.bauinf.db.poi.PoiFile;
import at.ixdavan.bauinf.db.poi.ScreenElement;
import at.ixdavan.bauinf.db.poi.question.Answer;
import at.ixdavan.bauinf.db.poi.question.AnswerType;
import at.ixdavan.bauinf.db.poi.question.Question;
import at.ixdavan.bauinf.db.poi.question.QuestionGroup;
import at.ixdavan.bauinf.db.poi.question.QuestionType;
import at.ixdavan.bauinf.db.screen.Screen;
import at.ixdavan.bauinf.db.screen.ScreenProperties;

import at.ixdavan.bauinf.comm.ByteResult;
import at.ixdavan.bauinf.comm.HttpGetter;
import at.ixdavan.bauinf.db.app.AppText;
import at.ixdavan.bauinf.db.app.AppTextFunction;
import at.ixdavan.bauinf.db.download.ImageDownloader;
import at.ixdavan.bauinf.db.download.ImageInfo;
import at.ixdavan.bauinf.db.poi.FileStore;
import at.ixdavan.bauinf.db.poi.MimeType;
import at.ixdavan.bauinf.utils.GeoPositionUpdater;
import at.ixdavan.bauinf.utils.GeoreferenceTest;
import at.ixdavan.bauinf.utils.Matrix3x3;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The main database through CadmsDB: create, reopen, store and load its content, search POIs.
 */
public class CadmsDBTest {

    /**
     * A class rule, so the folder is created before open runs and removed only after close, and
     * the database file survives every reopen within the class.
     */
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();

    /**
     * Fixed for the whole run and passed again on every reopen; secondOpenReusesFileAndContent
     * checks that findIdentity finds it after reopening.
     */
    private static final UUID ME = UUID.randomUUID();

    /**
     * Static because the class-level open and close methods and reopen replace it; every test
     * reaches the current database through this field.
     */
    private static CadmsDB db;

    @BeforeClass
    public static void open() throws Exception {
        db = CadmsDB.open(dir.getRoot().getAbsolutePath(), ME);
    }

    @AfterClass
    public static void close() {
        db.close();
        // Cleared after closing, in the same order reopen uses.
        CadmsDB.clearCaches();
    }

    /**
     * Closes, clears the caches and opens the same folder with the same identity; tests call it
     * after commit to check that values come back from the reopened database.
     */
    private static void reopen() throws Exception {
        db.close();
        CadmsDB.clearCaches();
        db = CadmsDB.open(dir.getRoot().getAbsolutePath(), ME);
    }

    @Test
    public void secondOpenReusesFileAndContent() throws Exception {
        // The database file in the shared folder; its existence and a modification time that does
        // not go back show that the second open uses the same file.
        File file = new File(dir.getRoot(), "beltavio.h2.db");
        // A null id lets saveLocation assign one; the returned Location carries the id used to
        // read it back.
        Location saved = db.saveLocation(new Location(null, "Hall", "main hall", 1, null, null, null, null, null));
        db.commit();
        long created = file.lastModified();
        reopen();
        assertTrue(file.exists());
        // Uses >= rather than >, so the check also passes when reopening writes nothing or the
        // file time has coarse resolution.
        assertTrue(file.lastModified() >= created);
        assertEquals("Hall", db.getLocation(saved.getId()).getLabel());
        assertNotNull(db.findIdentity(ME));
    }

    @Test
    public void editedLocationIsSaved() throws Exception {
        Location location = db.saveLocation(new Location(null, "Lobby", "", 1, null, null, null, null, null));
        location.setLabel("Entrance hall");
        db.saveLocation(location);
        assertEquals("Entrance hall", db.getLocation(location.getId()).getLabel());
    }

    /**
     * Two locations by ME with creation times 5000000 and 6000000 ms; the import below carries
     * lift's id but the stairs' creation time and creator, and with the true flag the expected
     * outcome is that the stairs row (matched by its creation time) is renamed while the lift row
     * keeps its label.
     */
    @Test
    public void importedLocationUpdatesTheRowOfItsCreationDate() throws Exception {
        Location stairs = db.saveLocation(new Location(null, "Stairs", "", 1, null, new Date(5000000L), ME, null, null));
        Location lift = db.saveLocation(new Location(null, "Lift", "", 1, null, new Date(6000000L), ME, null, null));
        // the stairs as another database sends them, under that database's id
        db.saveLocationWith(new Location(lift.getId(), "Stairs north", "", 1, null, new Date(5000000L), ME, new Date(), ME), true);
        assertEquals("Stairs north", db.getLocation(stairs.getId()).getLabel());
        assertEquals("Lift", db.getLocation(lift.getId()).getLabel());
    }

    @Test
    public void picturesAndMapsKeepTheirFiles() throws Exception {
        Picture picture = new Picture(new PictureFile("png bytes".getBytes()), "plan", "floor 1", null);
        // One GeoInformation is attached here, and exactly one is expected on the reloaded
        // picture.
        picture.addGeoInformation(new GeoInformation());
        PictureInfo pictureInfo = new PictureInfo("plan", "floor 1");
        pictureInfo.addPicture(picture);
        // The returned id is the handle for reading the picture info back after reopen.
        int pictureId = db.insertPictureInfo(pictureInfo);

        MapInfo mapInfo = new MapInfo("model", "building");
        mapInfo.addMap(new DbMap(new MapFile("<ips/>".getBytes()), "model", "building"));
        // The map id is kept the same way, to load its latest map and its file bytes after reopen.
        int mapId = db.insertMapInfo(mapInfo);
        db.commit();
        reopen();

        Picture loaded = db.getPictureInfo(pictureId).getLatestPicture();
        assertEquals("png bytes", new String(db.getPictureBytesOf(loaded)));
        assertEquals(1, loaded.getAllGeoInformation().size());
        assertEquals("<ips/>", new String(db.getMapFileBytes(db.getMapInfo(mapId).getLatestMap())));
    }

    @Test
    public void trackPositionsAreStored() throws Exception {
        Track track = new Track(db, null, null);
        // enableDb is called before any position, and each savePosition below is expected to
        // report SAVED.
        track.enableDb();
        Date trackTime = new Date(1000000L);
        // First position at 1000000 ms; the second, at 1001000 ms, shares the same track time, so
        // the reloaded track spans 1000000 to 1001000 ms with two positions.
        assertEquals(CadmsDB.PositionStatus.SAVED,
                track.savePosition(new Position(trackTime, trackTime, ME, 16.3, 48.2, 0.0)));
        assertEquals(CadmsDB.PositionStatus.SAVED,
                track.savePosition(new Position(new Date(1001000L), trackTime, ME, 16.4, 48.3, 0.0)));
        db.commit();
        // Looked up by the track timestamp and owner, not by an id.
        Track loaded = db.getTrackWithPositions(track.getTrackTimestamp(), ME);
        assertEquals(2, loaded.getPositions().size());
        assertEquals(new Date(1001000L), loaded.getLatestTimestamp());
        assertEquals(trackTime, loaded.getEarliestTimestamp());
    }

    @Test
    public void poiWithCategoryScreenAndQuestionsIsStored() throws Exception {
        PoiCategory category = new PoiCategory("Shops", "all shops");
        // The category is saved first so the screen and the POI can refer to it.
        category.save();
        Location floor = db.saveLocation(new Location(null, "Floor 0", "", 2, null, null, null, null, null));
        ScreenProperties screen = new ScreenProperties("Ground floor", null, category, category, ScreenProperties.Type.GEO, true,
                true, true, EnumSet.allOf(ScreenProperties.ViewMode.class), ScreenProperties.ViewMode.SPLIT, 0, floor);
        screen.save();
        POI poi = new POI("Bakery", "bread and cake");
        // Links the POI to the category on this screen; getElement(screen, false) later returns
        // the element whose category label is checked.
        poi.findCategoryOn(category, screen);

        QuestionGroup group = new QuestionGroup("Quiz");
        group.setContent("What is sold here?");
        Question question = new Question(QuestionType.SINGLE_CHOICE);
        question.setContent("Bread?");
        // The answer is selected with true, and after reopen it must still be flagged as the
        // selected one.
        question.getAnswers().selectAnswer(new Answer(AnswerType.PREDEFINED, "yes", null), true);
        group.getQuestionLink().addItem(question);
        poi.getQuestions().addItem(group);
        // A single poi.save stores the POI with its question group, question and answer; all of
        // them are checked after reopen.
        assertTrue(poi.save());
        db.commit();
        int poiId = poi.getId();
        reopen();

        POI loaded = POI.findById(poiId);
        assertEquals("Bakery", loaded.getLabel());
        ScreenElement element = loaded.getElement(ScreenProperties.findById(screen.getId()), false);
        assertEquals("Shops", element.getCategory().getLabel());
        QuestionGroup loadedGroup = loaded.getQuestions().getItemList().get(0);
        assertEquals("What is sold here?", loadedGroup.getContent());
        Question loadedQuestion = loadedGroup.getQuestionLink().getItemList().get(0);
        Answer answer = loadedQuestion.getAnswers().getItemList().get(0);
        assertEquals("yes", answer.getContent());
        assertTrue(loadedQuestion.getAnswers().isAnswerFlagged(answer));
        // a placement read back from the database is moved and saved again
        assertTrue(new ElementPlacement(Arrays.asList(new AreaPosition(48.2, 16.3, 0.0, 1.0, 2.0, 0.0)),
                ElementPlacement.Type.POSITION, element.getCategory(), element).save());
        db.commit();
        reopen();
        // Looked up by the reloaded category's id, so get(0) is this test's only placement.
        ElementPlacement placement = ElementPlacement.findByCategory(PoiCategory.findById(category.getId())).get(0);
        assertEquals(1, placement.getPositions().size());
        placement.setPositions(Arrays.asList(new AreaPosition(48.3, 16.4, 0.0, 3.0, 4.0, 0.0)));
        // Second round: a placement read back from the database gets new positions and must save
        // them.
        assertTrue(placement.save());
        db.commit();
        reopen();
        // read afresh, moved before its positions were read, then taken off and put back on its element
        element = POI.findById(poiId).getElement(ScreenProperties.findById(screen.getId()), false);
        placement = element.getPlacements().get(0);
        placement.setPositions(Arrays.asList(new AreaPosition(48.4, 16.5, 0.0, 5.0, 6.0, 0.0)));
        // removePlacement must report true because the placement is on that element; adding it
        // back and saving the element must keep the positions set just before.
        assertTrue(element.removePlacement(placement));
        element.addPlacement(placement);
        assertTrue(element.save());
        db.commit();
        reopen();
        // One stored position with localX 5.0 shows the last set replaced the earlier ones instead
        // of being added to them.
        List<AreaPosition> stored = ElementPlacement.findByCategory(PoiCategory.findById(category.getId())).get(0).getPositions();
        assertEquals(1, stored.size());
        assertEquals(5.0, stored.get(0).getLocalX(), 0.0);
    }

    @Test
    public void imageWithoutPixelTransformIsStored() throws Exception {
        Location annex = db.saveLocation(new Location(null, "Annex", "", 2, null, null, null, null, null));
        DbImage plan = new DbImage("Annex plan", annex);
        // Saved with only a label and a location, so no pixel transform is ever set.
        assertTrue(plan.save());
        db.commit();
        int planId = plan.getId();
        reopen();
        // The reloaded transform must equal a default-constructed Matrix3x3.
        assertEquals(new Matrix3x3(), DbImage.findById(planId).getPixelToLocalTx());
    }

    /**
     * Stores a POI on a new floor, category and screen with one placement at local position (1.0,
     * 2.0), and returns that placement for callers to find again by id.
     */
    private static ElementPlacement storedArea(String floorLabel) throws Exception {
        PoiCategory category = new PoiCategory(floorLabel, null);
        category.save();
        Location floor = db.saveLocation(new Location(null, floorLabel, "", 2, null, null, null, null, null));
        // one home screen is allowed, and saving any screen needs one
        ScreenProperties screen = new ScreenProperties(floorLabel, null, category, category, ScreenProperties.Type.GEO,
                Screen.findActive() == null, true, true, EnumSet.allOf(ScreenProperties.ViewMode.class), ScreenProperties.ViewMode.SPLIT, 0, floor);
        assertTrue(screen.save());
        POI poi = new POI("Desk", null);
        poi.findCategoryOn(category, screen);
        ScreenElement element = poi.getElement(screen, false);
        ElementPlacement placement = new ElementPlacement(Arrays.asList(new AreaPosition(48.0002, 16.0006, 0.0, 1.0, 2.0, 0.0)),
                ElementPlacement.Type.POSITION, category, element);
        element.addPlacement(placement);
        assertTrue(poi.save());
        return placement;
    }

    /**
     * Two areas on two floors; the georeferenced picture is linked only to the first floor's
     * location.
     */
    @Test
    public void pictureUpdateMovesOnlyPoiAreasOfItsLocation() throws Exception {
        ElementPlacement here = storedArea("Office floor");
        ElementPlacement elsewhere = storedArea("Storage floor");
        PictureInfo pictureInfo = new PictureInfo("office plan", "");
        // GeoreferenceTest.pictureCorners supplies the georeference the updater applies.
        pictureInfo.addPicture(new Picture(new PictureFile("png bytes".getBytes()), "office plan", "", GeoreferenceTest.pictureCorners()));
        PictureInfo stored = db.getPictureInfo(db.insertPictureInfo(pictureInfo));
        db.linkPictureInfoToLocation(stored, here.getScreenElement().getScreenProperties().getLocation());
        db.commit();

        GeoPositionUpdater updater = new GeoPositionUpdater(stored.getLatestPicture());
        // The updater's errors are the failure message, so a failed commit shows why.
        assertTrue(updater.getErrors().toString(), updater.commit());
        reopen();
        // the area on the picture's floor is moved onto the picture's georeference, the other floor's stays
        assertNotEquals(1.0, ElementPlacement.findById(here.getId()).getPositions().get(0).getLocalX(), 1.0);
        // The other floor's area must keep exactly 1.0 (delta 0).
        assertEquals(1.0, ElementPlacement.findById(elsewhere.getId()).getPositions().get(0).getLocalX(), 0.0);
    }

    @Test
    public void searchPoisRanksTaggedHitsFirst() throws Exception {
        POI plain = new POI("Espresso Corner", null);
        plain.save();
        POI tagged = new POI("Espresso Bar", null);
        // Only the second POI gets a TAG entry for the search word; both labels contain it.
        AdditionalInfo tag = new AdditionalInfo("espresso", AddInfoFunction.Type.TAG.getValue());
        tag.save();
        tagged.addAdditionalInfo(tag);
        tagged.save();
        db.commit();

        QueryFilter filter = new QueryFilter("espresso", true);
        // searchPois fills the filter's sub-filters with one result per hit.
        assertTrue(db.searchPois(filter));
        List<PoiResult> hits = filter.getSubFilters();
        // Exactly two hits, since no other POI label in this class contains espresso.
        assertEquals(2, hits.size());
        assertEquals(tagged, hits.get(0).getPoi());
        // The tag must raise the tagged POI's interest strictly above the untagged one.
        assertTrue(hits.get(0).getInterest() > hits.get(1).getInterest());
    }

    @Test
    public void exportWritesSqliteCopy() throws Exception {
        POI poi = new POI("Kiosk", null);
        poi.save();
        db.commit();
        File out = new File(dir.getRoot(), "export.sqlite");
        // The export goes to a new file in the shared folder, which is then opened through the
        // JDBC sqlite driver.
        new SqliteExporter(db, out).export();
        try (Connection sqlite = DriverManager.getConnection("jdbc:sqlite:" + out.getAbsolutePath());
                PreparedStatement query = sqlite.prepareStatement("SELECT label FROM poi WHERE id = ?")) {
            // The exported poi row keeps the same id the POI has in the main database.
            query.setInt(1, poi.getId());
            ResultSet rs = query.executeQuery();
            assertTrue(rs.next());
            assertEquals("Kiosk", rs.getString(1));
        }
    }

    @Test
    public void highResImageReplacesLowResOne() throws Exception {
        final byte[] high = "high resolution image".getBytes();
        // The store starts with low-resolution bytes; the ImageInfo entry saved below carries the
        // length and MD5 of the high-resolution bytes.
        FileStore store = new FileStore("photo", "low".getBytes(), MimeType.TYPE.imagePNG);
        store.save();
        new ImageInfo(store.getId(), high.length, CadmsDB.md5OfBytes(high), "png").getAppText().save();
        // Port 0 picks a free port on the loopback address, read back below to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The path is the store id plus .png under the base URL saved below, the address the
        // downloader is expected to request.
        server.createContext("/" + store.getId() + ".png", exchange -> {
            // The body length is sent up front, then the bytes are written and the exchange
            // closed.
            exchange.sendResponseHeaders(200, high.length);
            exchange.getResponseBody().write(high);
            exchange.close();
        });
        server.start();
        try {
            new AppText(AppTextFunction.TYPE.LOW_RES_IMAGE_DOWNLOAD_URL,
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/").save();
            db.commit();
            // run is called directly, so the download finishes on this thread before the
            // assertion.
            new ImageDownloader(db, new HttpGetter() {
                @Override
                public ByteResult fetch(URL url) {
                    try (InputStream in = url.openStream()) {
                        // Success returns the bytes with a null error; any exception turns into
                        // null bytes with UNSPECIFIED.
                        return new ByteResult(in.readAllBytes(), null);
                    } catch (Exception e) {
                        return new ByteResult(null, HttpGetter.Error.UNSPECIFIED);
                    }
                }

                @Override
                public void cancel() {
                }
            }).run();
        } finally {
            // Stopped in finally so the port is freed even when the download throws.
            server.stop(0);
        }
        // Cleared so findById reads the stored bytes rather than a cached FileStore.
        CadmsDB.clearCaches();
        assertEquals("high resolution image", new String(FileStore.findById(store.getId()).getData()));
    }

    @Test
    public void removedChildCategoryStaysDetachedAfterSave() throws Exception {
        PoiCategory root = new PoiCategory("Venue", null);
        root.addChild(new PoiCategory("Floor", null));
        // saveTree(true) stores the root and its child together, giving both ids.
        root.saveTree(true);
        db.commit();
        int rootId = root.getId();
        int childId = root.getChildren().get(0).getId();
        CadmsDB.clearCaches();

        PoiCategory loadedRoot = PoiCategory.findById(rootId);
        PoiCategory child = loadedRoot.getChildren().get(0);
        assertTrue(loadedRoot.removeChild(child));
        // Only the child is saved, not the root; the checks show that this alone keeps it detached
        // from both sides.
        child.save();
        db.commit();
        CadmsDB.clearCaches();
        assertNull(PoiCategory.findById(childId).getParent());
        assertTrue(PoiCategory.findById(rootId).getChildren().isEmpty());
    }

    @Test
    public void fileRankChangedBackIsStored() throws Exception {
        POI poi = new POI("Museum", null);
        poi.addFile(new PoiFile(poi, new FileStore("plan.png", "png".getBytes(), MimeType.TYPE.imagePNG),
                FileFunction.TYPE.PICTURE, 1));
        assertTrue(poi.save());
        db.commit();
        int poiId = poi.getId();
        CadmsDB.clearCaches();

        PoiFile file = POI.findById(poiId).getFiles().get(0);
        file.setOrderRank(2);
        file.save();
        file.setOrderRank(1);
        file.save();
        db.commit();
        CadmsDB.clearCaches();
        // The final rank must be the restored 1, not the intermediate 2.
        assertEquals(1, POI.findById(poiId).getFiles().get(0).getRank());
    }

    @Test
    public void failingImageDownloadEndsTheRun() throws Exception {
        FileStore store = new FileStore("photo", "low".getBytes(), MimeType.TYPE.imagePNG);
        store.save();
        AppText info = new ImageInfo(store.getId(), 4, CadmsDB.md5OfBytes("high".getBytes()), "png").getAppText();
        info.save();
        // This base URL is never reached, since fetch throws before any request.
        AppText baseUrl = new AppText(AppTextFunction.TYPE.LOW_RES_IMAGE_DOWNLOAD_URL, "http://127.0.0.1/");
        baseUrl.save();
        db.commit();
        ImageDownloader downloader = new ImageDownloader(db, new HttpGetter() {
            @Override
            public ByteResult fetch(URL url) {
                // Throws instead of returning an error result, so the downloader has to end its
                // run on an exception.
                throw new IllegalStateException("network down");
            }

            @Override
            public void cancel() {
            }
        });
        // Run on a daemon thread so a downloader that never ends cannot keep the test JVM alive.
        Thread worker = new Thread(downloader);
        worker.setDaemon(true);
        worker.start();
        // Waits at most 5 s; a thread still alive afterwards fails the test.
        worker.join(5000);
        try {
            assertFalse(worker.isAlive());
        } finally {
            // Stops the downloader and deletes the two entries, committing so later tests sharing
            // the database do not find them.
            downloader.stop();
            info.delete();
            baseUrl.delete();
            db.commit();
        }
    }
}
