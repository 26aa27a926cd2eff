/*
 * Re-georeferences all stored data of one location after its picture's georeference changes. The
 * constructor gathers the picture, its location, a UTM-to-pixel transform fitted from the
 * picture's control points, the picture's GeoTransform, and the model mapping of the location.
 * Each item that cannot be set up adds an error and marks the updater invalid. commit() then
 * converts graph points, paths, POI areas and IPS models in that order. It commits the database
 * only if every step succeeded. Errors and messages collect in two lists, readable through the
 * getters, and both are logged when commit ends.
 */
package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.DbMap;
import at.ixdavan.bauinf.db.Graph;
import at.ixdavan.bauinf.db.GraphPoint;
import at.ixdavan.bauinf.db.Location;
import at.ixdavan.bauinf.db.MapFile;
import at.ixdavan.bauinf.db.MapInfo;
import at.ixdavan.bauinf.db.Path;
import at.ixdavan.bauinf.db.PathPoint;
import at.ixdavan.bauinf.db.Picture;
import at.ixdavan.bauinf.db.poi.AreaPosition;
import at.ixdavan.bauinf.db.poi.ElementPlacement;
import at.ixdavan.bauinf.db.poi.ScreenElement;
import at.ixdavan.bauinf.db.screen.Screen;
import at.ixdavan.bauinf.io.IpsParser;
import at.ixdavan.bauinf.io.IpsXmlWriter;
import at.ixdavan.bauinf.io.ModelValidator;
import at.ixdavan.bauinf.i14y.ModelConverterSettings;
import at.ixdavan.bauinf.model.georef.GeoTransform;
import at.ixdavan.bauinf.model.ips.RegionNode;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class GeoPositionUpdater {
    private static final Logger logger = Logger.getLogger(GeoPositionUpdater.class);

    /**
     * Never cleared, so errors from the constructor and from every commit call pile up in the same
     * list.
     */
    private final List<String> errors;
    private final List<String> messages;
    private final Picture picture;
    private final Location location;
    private final CoordinateTransform transform;
    private final GeoTransform pictureOffset;
    private final at.ixdavan.bauinf.model.ips.CoordinateTransform localToGlobal;
    /**
     * Fixed at construction; when false, commit runs no step and only logs what was collected.
     */
    private final boolean valid;

    public GeoPositionUpdater(Picture picture) {
        errors = new ArrayList<String>();
        messages = new ArrayList<String>();

        // Every check below runs even after one fails, so all problems found at construction are
        // recorded rather than only the first.
        boolean valid = true;
        if (picture.getPictureVersionId() == null) {
            errors.add("picture must be loaded from database");
            valid = false;
        }
        
        this.picture = picture;
        this.location = CadmsDB.getInstance().getPictureLocation(this.picture.getPicturesId());
        this.transform = new CoordinateTransform(picture);
        this.pictureOffset = picture.getGeoTransform();

        // Returns null when loading throws; the message is then already in errors, and the check
        // below adds a second one.
        this.localToGlobal = loadMapping(location);
        if (localToGlobal == null || !localToGlobal.isTransforming()) {
            errors.add("new local to global mapping was not initialized");
            valid = false;
        }

        if (!transform.isReady()) {
            errors.add("transformations could not be initialized");
            valid = false;
        }
        this.valid = valid;        
    }

    /**
     * The non-short-circuit &= still runs every later step after one fails, so each step reports
     * its own errors. However, a single false keeps CadmsDB.commit from being called.
     */
    public boolean commit() {
        boolean successful = valid;
        if (successful) {
            successful &= updateGraphPoints(location);
            successful &= updatePaths(location);
            successful &= updatePoiAreas(location);
            successful &= updateIpsModels(location);
        }
        if (successful) {
            CadmsDB.getInstance().commit();
            messages.add("successfully committed changes to database");
        }
        // Runs whether or not the commit happened, so failures are logged too.
        logMessages();
        return successful;
    }

    public List<String> getErrors() {
        return errors;
    }

    public List<String> getMessages() {
        return messages;
    }

    private at.ixdavan.bauinf.model.ips.CoordinateTransform loadMapping(Location location) {
        at.ixdavan.bauinf.model.ips.CoordinateTransform transformation;
        try {
            // get maps
            CadmsDB db = CadmsDB.getInstance();
            List<MapInfo> mapInfos = db.getMapsOfLocation(location.getId(), false);
            if (mapInfos.size() > 0) {
                // create model
                Collections.sort(mapInfos, new MapInfoComparator());
                DbMap dbMap = mapInfos.get(0).getLatestMap();
                InputStream input = new ByteArrayInputStream(db.getMapFileBytes(dbMap));
                ModelConverterSettings settings = new ModelConverterSettings();
                RegionNode rootRegion = IpsParser.parse(input, settings);
                input.close();
                transformation = rootRegion.getMapping();
            } else {
                // With no maps for the location, a mapping for the UTM zone of the picture center
                // is used instead.
                transformation = at.ixdavan.bauinf.model.ips.CoordinateTransform.fromZone(picture.getCenter());
            }
        } catch (Exception e) {
            errors.add("could not load mapping from model: " + e.getMessage());
            transformation = null;
        }
        return transformation;
    }

    /**
     * Only screens of the given location are scanned. A placement with no positions is skipped
     * and is not counted.
     */
    private boolean updatePoiAreas(Location location) {
        boolean success = false;

        int failCount = 0;
        int successCount = 0;
        // All screens are loaded and filtered here by location, not queried per location.
        for (Screen screen : Screen.getAll()) {
            if (!location.equals(screen.getLocation())) {
                continue;
            }
            // get all elements on this screen
            List<ScreenElement> poiElements = ScreenElement.findByPoiScreenCategory(null, screen.getProperties(), null);
            for (ScreenElement poi : poiElements) {
                for (ElementPlacement placement : poi.getPlacements()) {
                    List<AreaPosition> positions = placement.getPositions();
                    if (positions.size() > 0) {
                        try {
                            // One failing position aborts its whole placement, which counts as one
                            // failure and keeps its old positions.
                            List<AreaPosition> global = new ArrayList<AreaPosition>();
                            for (AreaPosition local : positions) {
                                // Each area position is rebuilt rather than changed in place; the
                                // list is replaced as a whole and saved with save().
                                MutablePositionPair pair = toGlobal(new PositionPair(local.getGeoPosition(), local.toVector3D()));
                                global.add(new AreaPosition(pair.position, pair.point));
                            }
                            // update database
                            placement.setPositions(global);
                            placement.save();
                            successCount++;
                        } catch (Exception e) {
                            // collect errors
                            failCount++;
                            errors.add("could not save POI with changed position: " + e.getMessage());
                        }
                    }
                }
            }
        }
        reportSummary(successCount, failCount, "POI areas");

        if (failCount == 0) {
            success = true;
        }
        return success;
    }

    /**
     * Counts whole paths: if a point throws, the points before it are already changed in memory,
     * but that path is not saved and counts as one failure.
     */
    private boolean updatePaths(Location location) {
        boolean success = false;

        int failCount = 0;
        int successCount = 0;
        List<Path> paths = Path.findByLocation(location);
        for (Path path : paths) {
            try {
                // do actual transformation
                List<PathPoint> points = path.getPoints();
                for (PathPoint point : points) {
                    MutablePositionPair pair = toGlobal(new PositionPair(point.getPosition(), point.getLocal()));
                    point.setPosition(pair.position);
                    point.setLocal(pair.point);
                }
                // update database
                path.save();
                successCount++;
            } catch (Exception e) {
                // collect errors
                failCount++;
                errors.add("could not save Path with changed positions: " + e.getMessage());
            }
        }
        reportSummary(successCount, failCount, "paths");

        if (failCount == 0) {
            success = true;
        }
        return success;
    }

    /**
     * Counts per saved point: a save returning null adds a failure with no error text of its own.
     * An exception adds one failure for the rest of that graph. If loading the graphs fails, the
     * method returns false before any summary is written.
     */
    private boolean updateGraphPoints(Location location) {
        boolean success = false;

        // find all graphs of this location
        List<Graph> graphs = new ArrayList<Graph>();
        try {
            for (Graph g : Graph.findAll()) {
                if (g.getLocation().equals(location)) {
                    graphs.add(g);
                }
            }
        } catch (Exception e) {
            errors.add("error loading graphs: " + e.getMessage());
            return success;
        }

        // perform transformations
        int failCount = 0;
        int successCount = 0;
        for (Graph graph : graphs) {
            try {
                // do actual transformation
                for (GraphPoint point : graph.getEdgePoints()) {
                    MutablePositionPair pair = toGlobal(new PositionPair(point.toGeoCoordinate(), point.asVector3D()));
                    point.setGeoCoordinates(pair.position);
                    point.setLocalCoordinates(pair.point);

                    // update database
                    if (point.save() != null) {
                        successCount++;
                    } else {
                        failCount++;
                    }
                }
            } catch (Exception e) {
                // collect errors
                failCount++;
                errors.add("could not save Graph with changed positions: " + e.getMessage());
            }
        }
        reportSummary(successCount, failCount, "graph points");

        if (failCount == 0) {
            success = true;
        }
        return success;
    }

    /**
     * @param pair global position and local position of a point
     * @return a position pair where the global position is recomputed through the picture
     * and the local point is mapped into the local coordinate system of the ips model.
     */
    private MutablePositionPair toGlobal(PositionPair pair) {
        // Conversion chain: old UTM to picture pixel through the control-point fit, then to new
        // UTM through the picture's GeoTransform, then into model-local coordinates through the
        // inverse of the model mapping.
        MutablePositionPair global = new MutablePositionPair();

        // from global coordinate to local picture pixel coordinate
        Vector2D localPixel = transform.toLocal(pair.position);
        // apply offset of the picture to get the new global coordinate
        global.position = pictureOffset.toGlobal(localPixel);
        // use same height as old global coordinate
        global.position.setAltitude(pair.position.getAltitude());
        // convert new global coordinate to new local model coordinate
        global.point = localToGlobal.inverseTransform(global.position);
        // Kept from the input point because the chain above only changes x and y.
        global.point.z = pair.point.z;
        
        return global;
    }

    /**
     * Each map gets a new version saved from its latest version. An exception stops the remaining
     * maps and counts as a failure, so this step then reports failure.
     */
    private boolean updateIpsModels(Location location) {
        int successCount = 0;
        int failCount = 0;
        try {
            CadmsDB db = CadmsDB.getInstance();
            List<MapInfo> mapInfos = db.getMapsOfLocation(location.getId(), false);
            for (MapInfo mapInfo : mapInfos) {
                // load map
                DbMap dbMap = mapInfo.getLatestMap();
                InputStream input = new ByteArrayInputStream(db.getMapFileBytes(dbMap));
                ModelConverterSettings settings = new ModelConverterSettings();
                RegionNode oldModel = IpsParser.parse(input, settings);
                input.close();

                // validate existing model
                if (ModelValidator.isValid(oldModel, false)) {
                    // apply transformation
                    applyPictureTransform(oldModel);

                    // validate model after transformation
                    if (ModelValidator.isValid(oldModel, false)) {
                        // save model to database
                        byte[] xml = IpsXmlWriter.toBytes(oldModel, true, false);
                        // The converted model is saved as a new map version under the same map id,
                        // with the old label and description; the version it was read from stays.
                        MapFile file = new MapFile(xml);
                        DbMap newMap = new DbMap(file, dbMap.getLabel(), dbMap.getDescription());
                        newMap.setMapsId(mapInfo.getMapId());
                        mapInfo.addMap(newMap);
                        db.saveMap(newMap);
                        successCount++;
                    } else {
                        failCount++;
                        errors.add("failed to transform model: " + dbMap.getLabel() + " v" + dbMap.getVersionNumber());
                    }
                } else {
                    failCount++;
                }
            }
        } catch (Exception e) {
            // an error aborts the conversion of the remaining maps
            failCount++;
            errors.add("failed to load and convert maps: " + e.getMessage());
        }
        reportSummary(successCount, failCount, "IPS models");
        // Fails on any counted failure; a location without maps passes with no message.
        return failCount == 0;
    }

    /**
     * A zero count adds nothing, so steps with nothing to convert leave both lists unchanged.
     */
    private void reportSummary(int successCount, int failCount, String entities) {
        if (failCount > 0) {
            errors.add("summary: failed to convert " + failCount + " " + entities);
        }
        if (successCount > 0) {
            messages.add("successfully converted " + successCount + " " + entities);
        }
    }

    private void logMessages() {
        for (String msg : messages) {
            logger.info(msg);
        }
        for (String err : errors) {
            logger.error(err);
        }
    }

    /**
     * Builds one matrix that takes a model point from local to global through the current model
     * mapping, then to picture pixels, then to global through the picture's GeoTransform, then
     * back to local through the inverse mapping. Applying it to the whole region tree moves the
     * model the same way toGlobal moves single points.
     */
    private void applyPictureTransform(RegionNode rootRegion) {
        // old model mapping
        Matrix3x3 oldGlobalToLocal = at.ixdavan.bauinf.model.ips.CoordinateTransform.extractAffine2D(rootRegion.getMapping().getMatrix());

        // picture transformations
        Matrix3x3 globalToLocal = transform.getGlobalToLocal();
        Matrix3x3 oldLocalToGlobal = pictureOffset.getLocalToGlobal();
        // inverse of the model mapping
        Matrix3x3 newLocalToPrevLocal = at.ixdavan.bauinf.model.ips.CoordinateTransform.extractAffine2D(rootRegion.getMapping().getInverseMatrix());

        // combine the transformations into a single matrix
        Matrix3x3 newTransform = new Matrix3x3(oldGlobalToLocal);
        newTransform.preMultiplyBy(globalToLocal);
        newTransform.preMultiplyBy(oldLocalToGlobal);
        // Matrix products do not commute; reordering these three calls would apply the steps in a
        // different sequence and yield a different matrix.
        newTransform.preMultiplyBy(newLocalToPrevLocal);

        // update model by adding transformation
        rootRegion.transform(newTransform);
    }

}
