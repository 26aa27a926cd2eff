/*
 * Brings location-related tables to a new layout in four steps. It reconciles the stored latitude,
 * longitude and altitude of area positions, graph points and path points with their local
 * coordinates, copies each location's newest map file into ips_model and derives each location's
 * local origin from that model. It also turns each location's newest picture into an image,
 * re-projecting its points through the picture's control points. The public upgrade method runs
 * the steps in a fixed order and ANDs their results; each step catches its own exceptions, logs
 * them and returns false, so a failed step does not stop the later ones. The steps share only the
 * database handle and the rows they write: updateLocalOrigins reads the ips_model rows that
 * copyMapsToIpsModel inserts, and convertPicture fills only an origin that is still empty
 * afterwards.
 */
package at.ixdavan.bauinf.db.version;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.DbImage;
import at.ixdavan.bauinf.db.Location;
import at.ixdavan.bauinf.db.Picture;
import at.ixdavan.bauinf.db.PictureFile;
import at.ixdavan.bauinf.db.screen.ScreenProperties.Type;
import at.ixdavan.bauinf.db.util.ResultSetReader;
import at.ixdavan.bauinf.io.IpsParser;
import at.ixdavan.bauinf.utils.PictureMapping;
import at.ixdavan.bauinf.model.georef.GeoTransform;
import at.ixdavan.bauinf.model.ips.ControlPoint;
import at.ixdavan.bauinf.model.ips.CoordinateTransform;
import at.ixdavan.bauinf.utils.UtmCoordinate;
import at.ixdavan.bauinf.utils.Vector2D;
import at.ixdavan.bauinf.utils.Vector3D;

import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class Upgrade37To38 {

    /**
     * Tolerance for the largest correction in updateCoordinatesWithPriority, in the unit its log
     * text calls metres; it only chooses between a debug and an info log line and never decides
     * whether a value is written.
     */
    private static final double EPSILON = 0.01;
    
    /**
     * Shared FROM/WHERE part that walks from a location to its non-deleted map links and maps,
     * then to every version and its file, highest version_nr first. It holds one placeholder for
     * the location id, so each copy spliced into a statement adds one parameter.
     */
    private static final String MAP_FROM_CLAUSE = // @formatter:off
        " FROM location l, location_map_intersect lmi, map_info mi, map_versions mv, map_files mf " +
        " WHERE l.id = ? " +
        "AND l.deleted IS NULL " +
        "AND l.id = lmi.location_id " +
        "AND lmi.deleted IS NULL " +
        "AND lmi.map_id = mi.id " +
        "AND mi.deleted IS NULL " +
        "AND mi.id = mv.maps_id " +
        "AND mv.map_file_id = mf.id " +
        " ORDER BY mv.version_nr DESC "
    ;
    /**
     * Lists the non-deleted pictures linked to one location, one row per version, newest creation
     * time first. The first row therefore names the picture with the most recent version, and both
     * convertPicture and loadPictureModel read only that first row's info_id.
     */
    private static final String PICTURE_QUERY_SQL = // @formatter:off
        "SELECT pi.id info_id, pi.label FROM location l, location_picture_intersect lpi, picture_info pi, picture_version pv, picture_files pf " +
        "WHERE l.id = ? AND l.deleted IS NULL " +
        "AND l.id = lpi.location_id AND lpi.deleted IS NULL " +
        "AND lpi.picture_id = pi.id AND pi.deleted IS NULL " +
        "AND pi.id = pv.pictures_id " +
        "AND pv.picture_file_id = pf.id " +
        "ORDER BY pv.created DESC"
    ;

    /**
     * Fills one ips_model row from four separate subqueries over MAP_FROM_CLAUSE, where TOP 1 with
     * the descending version order takes the label, location, creation time and file of the
     * highest map version. Because the clause appears four times, the statement has four
     * placeholders, and insertIpsModel binds all of them to the same location id.
     */
    private final static String INSERT_IPS_MODEL_SQL = "INSERT INTO ips_model SET "
            + " label = (SELECT TOP 1 mi.label " + MAP_FROM_CLAUSE + "), "
            + "location_id = (SELECT TOP 1 l.id " + MAP_FROM_CLAUSE + "), "
            + "modified = (SELECT TOP 1 mv.created " + MAP_FROM_CLAUSE + "), "
            + "xml_file = (SELECT TOP 1 mf.file " + MAP_FROM_CLAUSE + ");"
    ;

    private static final Logger LOG = Logger.getLogger(Upgrade37To38.class);

    /**
     * Database handle that prepares the statements of every step and closes them quietly.
     */
    private final CadmsDB db;

    public Upgrade37To38 (CadmsDB db) {
        this.db = db;
    }

    /**
     * The order matters because each later step reads what an earlier one wrote. Consistency runs
     * first, so the picture re-projection starts from coordinates it has just made agree.
     * ips_model must be filled before origins can be read from it, and picture conversion sets an
     * origin only where updateLocalOrigins left none. Results are kept in locals and combined at
     * the end, so every step runs even after an earlier one returned false.
     */
    public boolean upgrade () {
        boolean consistent = ensureLocalGlobalConsistency();
        boolean mapsCopied = copyMapsToIpsModel();
        boolean originsUpdated = updateLocalOrigins();
        boolean picturesCopied = copyPicturesToImage();

        return consistent && mapsCopied && originsUpdated && picturesCopied;
    }

    /**
     * For each ips_model row, parses the stored XML file, maps the local point (0, 0) through the
     * model's transform to a global coordinate and stores it as that location's origin.
     * setLocalOrigin throws if a location already has any origin part; that exception ends the
     * loop and makes this method return false, while rows handled before it stay updated.
     */
    private boolean updateLocalOrigins () {
        boolean result = false;
        ResultSet rs = null;
        PreparedStatement ps = null;

        try {
            String sql = "SELECT location_id, xml_file FROM ips_model";
            ps = db.prepare(sql);
            rs = ps.executeQuery();
            while (rs.next()) {
                int locationId = rs.getInt("location_id");
                Blob blob = rs.getBlob("xml_file");
                // The model's transform takes local coordinates to global ones, so the image of
                // the local zero point is where the local frame sits in the world.
                CoordinateTransform ipsToGlobal = IpsParser.parse(blob.getBinaryStream(), null, false).getCoordinateTransform();
                UtmCoordinate localOrigin = ipsToGlobal.transformPoint2D(new Vector2D(0, 0));
                setLocalOrigin(locationId, localOrigin.getLatitude(), localOrigin.getLongitude());
            }
            result = true;
        } catch (Exception e) {
            LOG.error("could not update local origin of all locations with IPS model", e);
            result = false;
        } finally {
            db.closeQuietly(rs, ps);
            db.closeQuietly(null, null);
        }

        return result;
    }

    /**
     * Finds locations that have a screen and linked pictures, then converts one picture per
     * location through convertPicture. The origin read here is passed on so convertPicture can
     * tell whether it still has to set one.
     */
    private boolean copyPicturesToImage () {
        PreparedStatement ps = null;
        ResultSet rs = null;
        boolean result = false;

        try {
            // Grouping by location yields one row per location with the number of joined picture
            // rows; the origin columns and the screen type come from that location and its screen.
            String sql = // @formatter:off
                "SELECT l.id location_id, l.local_origin_latitude origin_latitude, local_origin_longitude orig_longitude, count(pi.id) picture_count, s.type screen_type " +
                "FROM location l, location_picture_intersect lpi, picture_info pi, screen s " +
                "WHERE l.id = lpi.location_id " +
                "AND lpi.picture_id = pi.id " +
                "AND pi.deleted IS NULL " +
                "AND lpi.deleted IS NULL " +
                "AND s.location_id = l.id " +
                "GROUP BY l.id";

            ps = db.prepare(sql);

            rs = ps.executeQuery();
            int convertCount = 0;
            while (rs.next()) {
                int locationId = rs.getInt("location_id");
                // The screen type is later reduced to a flag telling DbImage whether the screen is
                // of type GEO.
                Type screenType = Type.fromDbValue(rs.getInt("screen_type"));
                Double originLatitude = ResultSetReader.getDouble(rs, "origin_latitude");
                Double originLongitude = ResultSetReader.getDouble(rs, "orig_longitude");
                int count = rs.getInt("picture_count");

                if (count > 0) {
                    // With a count of 3, an error is logged, but convertPicture still converts
                    // only the one picture that PICTURE_QUERY_SQL lists first.
                    if (count > 1) {
                        LOG.error("Location (id=" + locationId + ") has multiple pictures (" + count + "), only one will be converted");
                    }
                    convertPicture(locationId, originLatitude, originLongitude, screenType);
                    convertCount++;
                }
            }
            LOG.info("copied " + convertCount + " picture(s) (picture_info, picture_files) to image");
            result = true;
        } catch (Exception e) {
            // Any exception, including one thrown by convertPicture for a single location, ends
            // the whole loop; locations converted before it stay converted.
            LOG.error("could not copy all picture_info and picture_files information to image", e);
            result = false;
        } finally {
            db.closeQuietly(rs, ps);
        }

        return result;
    }

    /**
     * Converts a location's newest picture into an image. It attaches the picture's file bytes,
     * builds a transform from the picture's control points, fills a missing origin from the
     * picture centre, re-derives local coordinates of area positions and geo coordinates of graph
     * and path points, and finally saves the image. Nothing is written when PICTURE_QUERY_SQL
     * returns no row for the location.
     */
    private void convertPicture (int locationId, Double originLatitude, Double originLongitude, Type screenType) throws SQLException {
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            String sql = PICTURE_QUERY_SQL;

            ps = db.prepare(sql);
            ps.setInt(1, locationId);

            rs = ps.executeQuery();

            if (rs.next()) {
                int pictureInfoId = rs.getInt("info_id");
                Picture picture = db.loadPicture(pictureInfoId, null);

                // The bytes are fetched through the singleton instance and wrapped in a
                // PictureFile, so the picture carries its file before its mappings are created
                // below.
                byte[] pictureBytes = CadmsDB.getInstance().getPictureBytesOf(picture);
                PictureFile pf = new PictureFile(pictureBytes);
                picture.setPictureFile(pf);

                CoordinateTransform localToPicture = new CoordinateTransform(new PictureMapping(picture));
                // Each control point pairs a local vector with a geo position, and its reference
                // flag is carried over into the transform.
                for (ControlPoint cp : PictureMapping.createMappings(picture)) {
                    localToPicture.addControlPoint(cp.getLocalVector(), cp.geoPosition, cp.isReference());
                }

                boolean transforming = localToPicture.isTransforming();
                // This check only runs with assertions enabled; without them, a transform that
                // reports not transforming is used as it is.
                assert transforming;

                // Only latitude is tested, and the assert states that both origin parts are
                // expected to be null together. The picture centre is written as the origin before
                // the location is loaded, so the location's origin transform below can reflect it.
                if (originLatitude == null) {
                    assert originLongitude == null;
                    UtmCoordinate pictureCenter = picture.getCenter();
                    setLocalOrigin(locationId, pictureCenter.getLatitude(), pictureCenter.getLongitude());
                }

                Location location = db.getLocationWith(locationId, false);
                DbImage image = new DbImage(location, picture, screenType == Type.GEO);

                // Three transforms describe the same picture: pictureToUtm maps picture
                // coordinates to global ones, pictureToGlobal is the picture as an IPS-style
                // transform, and globalToLocal relates the location's local frame to global
                // coordinates and is used inverted in the helpers.
                GeoTransform pictureToUtm = picture.getGeoTransform();
                CoordinateTransform pictureToGlobal = Picture.toIpsPoint(picture);
                CoordinateTransform globalToLocal = location.getLocalOriginPoint();

                // update element_placement (area_positions)
                String areaPlacementSelectSql = // @formatter:off
                    "SELECT ap.id, ap.latitude, ap.longitude, ap.altitude " +
                    "FROM area_positions ap, element_placement ep, screen_element se, screen s " +
                    "WHERE ap.element_placement_id = ep.id " +
                    "AND ep.screen_element_id = se.id " +
                    "AND se.screen_id = s.id " +
                    "AND s.location_id = ?"
                ;
                String areaPlacementUpdateSql = // @formatter:off
                    "UPDATE area_positions SET local_coordinate_x = ?, local_coordinate_y = ? WHERE id = ?"
                ;
                // Area positions keep their stored geo position and get new local x and y derived
                // from it.
                updateLocalCoordinates(locationId, localToPicture, pictureToUtm, globalToLocal, areaPlacementSelectSql, areaPlacementUpdateSql);

                // update graph_points
                String graphSelectSql = // @formatter:off
                    "SELECT gp.id, gp.latitude, gp.longitude, gp.altitude, gp.local_coordinate_x x, gp.local_coordinate_y y " +
                    "FROM graph_points gp, graph_edges ge, graph_info gi " +
                    "WHERE (gp.id = ge.graph_point_start_id OR gp.id = ge.graph_point_stop_id) " +
                    "AND ge.graph_info_id = gi.id " +
                    "AND gi.location_id = ?"
                ;
                String graphUpdateSql = // @formatter:off
                    "UPDATE graph_points SET latitude = ?, longitude = ? WHERE id = ?"
                ;
                // Graph and path points keep their stored local x and y and get new latitude and
                // longitude; altitude is left as stored.
                updateGeoCoordinates(locationId, localToPicture, pictureToGlobal, pictureToUtm, globalToLocal, graphSelectSql, graphUpdateSql);

                // update path_points
                String pathSelectSql = // @formatter:off
                    "SELECT pp.id, pp.latitude, pp.longitude, pp.altitude, pp.local_x x, pp.local_y y " +
                    "FROM path_points pp, path p " +
                    "WHERE pp.path_id = p.id " +
                    "AND p.location_id = ?"
                ;
                String pathUpdateSql = // @formatter:off
                    "UPDATE path_points SET latitude = ?, longitude = ? WHERE id = ?"
                ;
                updateGeoCoordinates(locationId, localToPicture, pictureToGlobal, pictureToUtm, globalToLocal, pathSelectSql, pathUpdateSql);

                // The image is saved only after all three point tables are updated. If an update
                // throws, no image is stored for this location, but batches that already ran stay
                // applied.
                image.save();
            }
        } finally {
            db.closeQuietly(rs, ps);
        }
    }

    /**
     * For each row of selectSql, which must supply id, latitude, longitude and altitude, the
     * stored geo position is turned by the inverse of localToPicture into a 2D vector.
     * pictureToUtm maps that vector to a global coordinate, the original altitude is copied over,
     * and globalToLocal's inverse converts the result into the local frame. Only the x and y of
     * that result are written. Updates are queued in one batch and sent after the select has been
     * read to its end.
     */
    private void updateLocalCoordinates (int locationId, CoordinateTransform localToPicture, GeoTransform pictureToUtm, CoordinateTransform globalToLocal,
            String selectSql, String updateSql) throws SQLException {

        PreparedStatement ps = null;
        ResultSet rs = null;
        PreparedStatement psUpdate = null;

        try {
            ps = db.prepare(selectSql);
            ps.setInt(1, locationId);
            rs = ps.executeQuery();

            psUpdate = db.prepare(updateSql);

            while (rs.next()) {
                int id = rs.getInt("id");
                UtmCoordinate pointVectorUtm = readPosition(rs);
                Vector2D transformedPointVector2D = localToPicture.inverseTransform2D(pointVectorUtm);
                UtmCoordinate transformedPointVectorUtm = pictureToUtm.toGlobal(transformedPointVector2D);
                // The 2D round trip drops height, so the stored altitude is put back before the 3D
                // inverse transform.
                transformedPointVectorUtm.setAltitude(pointVectorUtm.getAltitude());
                Vector3D transformedPointVectorLocal = globalToLocal.inverseTransform(transformedPointVectorUtm);

                psUpdate.setDouble(1, transformedPointVectorLocal.x);
                psUpdate.setDouble(2, transformedPointVectorLocal.y);
                psUpdate.setInt(3, id);
                psUpdate.addBatch();
            }

            // Each entry is the row count of one queued update. The assert expects exactly one row
            // per id and checks only when assertions are enabled; an empty select gives an empty
            // batch.
            int[] executeBatch = psUpdate.executeBatch();
            for (int i : executeBatch) {
                assert (i == 1);
            }
        } finally {
            db.closeQuietly(rs, ps);
            db.closeQuietly(null, psUpdate);
        }

    }

    /**
     * Works in the opposite direction to updateLocalCoordinates: the stored local x and y go
     * through pictureToGlobal, the result through the inverse of localToPicture, and that 2D
     * vector through pictureToUtm. The latitude and longitude of the result replace the stored
     * ones. With the graph query, a point joined to two edges is returned twice and queued twice
     * with the same values.
     */
    private void updateGeoCoordinates (int locationId, CoordinateTransform localToPicture, CoordinateTransform pictureToGlobal,
            GeoTransform pictureToUtm, CoordinateTransform globalToLocal, String selectSql, String updateSql) throws SQLException {

        PreparedStatement ps = null;
        ResultSet rs = null;
        PreparedStatement psUpdate = null;

        try {
            ps = db.prepare(selectSql);
            ps.setInt(1, locationId);
            rs = ps.executeQuery();

            psUpdate = db.prepare(updateSql);

            while (rs.next()) {
                int id = rs.getInt("id");
                double x = rs.getDouble("x");
                double y = rs.getDouble("y");

                Vector2D pointVector2d = new Vector2D(x, y);
                UtmCoordinate pictureAltCoordinate = pictureToGlobal.transformPoint2D(pointVector2d);
                
                Vector2D localVectorUtm = localToPicture.inverseTransform2D(pictureAltCoordinate);
                
                UtmCoordinate tranformedPointVectorUtm = pictureToUtm.toGlobal(localVectorUtm);

                psUpdate.setDouble(1, tranformedPointVectorUtm.getLatitude());
                psUpdate.setDouble(2, tranformedPointVectorUtm.getLongitude());
                psUpdate.setInt(3, id);
                psUpdate.addBatch();
            }

            int[] executeBatch = psUpdate.executeBatch();
            for (int i : executeBatch) {
                assert (i == 1);
            }
        } finally {
            db.closeQuietly(rs, ps);
            db.closeQuietly(null, psUpdate);
        }

    }

    /**
     * Reads the geo columns of the current row. JDBC getDouble returns 0 for SQL NULL, so a
     * missing position becomes (0, 0, 0) rather than an error.
     */
    private UtmCoordinate readPosition (ResultSet rs) throws SQLException {
        double apLat = rs.getDouble("latitude");
        double apLon = rs.getDouble("longitude");
        double apAlt = rs.getDouble("altitude");

        return new UtmCoordinate(apLat, apLon, apAlt);
    }

    /**
     * Counts non-deleted maps per non-deleted location over live links and inserts one ips_model
     * row for each location that has any. Several maps only cause an error log, because the insert
     * takes the highest version across all of them.
     */
    private boolean copyMapsToIpsModel () {
        PreparedStatement ps = null;
        ResultSet rs = null;
        boolean result = false;

        try {
            String sql = // @formatter:off
                "SELECT l.id location_id, count(mi.id) map_count " +
                "FROM location l, location_map_intersect lmi, map_info mi " +
                "WHERE l.id = lmi.location_id " +
                "AND l.deleted IS NULL " +
                "AND lmi.map_id = mi.id " +
                "AND mi.deleted IS NULL " +
                "AND lmi.deleted IS NULL " +
                "GROUP BY l.id";

            ps = db.prepare(sql);

            rs = ps.executeQuery();
            int convertCount = 0;
            while (rs.next()) {
                int locationId = rs.getInt("location_id");
                int mapCount = rs.getInt("map_count");

                if (mapCount > 0) {
                    if (mapCount > 1) {
                        LOG.error("Location (id=" + locationId + ") has multiple maps (" + mapCount + "), only one will be converted");
                    }
                    insertIpsModel(locationId);
                    convertCount++;
                }
            }
            LOG.info("copied " + convertCount + " floor plan(s) (map_info, map_files) to ips_model");
            result = true;
        } catch (Exception e) {
            LOG.error("could not copy all map_info and map_files information to ips_model", e);
            result = false;
        } finally {
            db.closeQuietly(rs, ps);
        }

        return result;
    }

    /**
     * Binds the location id to the four placeholders of INSERT_IPS_MODEL_SQL, one per subquery. A
     * row count other than 1 is logged but not thrown, so copyMapsToIpsModel still counts the
     * location as copied.
     */
    private void insertIpsModel (int locationId) throws SQLException {
        PreparedStatement ps = null;

        try {

            String sql = INSERT_IPS_MODEL_SQL;
            ps = db.prepare(sql);

            for (int i = 0; i < 4; i++) {
                ps.setInt(1 + i, locationId);
            }
            int count = ps.executeUpdate();
            if (count != 1) {
                LOG.error("executing insert on ips_model for location id=" + locationId + " did not return 1 but: " + count);
            }
        } finally {
            db.closeQuietly(null, ps);
        }
    }

    /**
     * Writes an origin only into a location that has none. It first reads both origin columns and
     * throws IllegalStateException if either is non-null, so a half-set origin is refused too. The
     * update must touch exactly one row, otherwise an SQLException is thrown, and the calling loop
     * is ended by either exception.
     */
    private void setLocalOrigin (int locationId, double latitude, double longitude) throws SQLException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        PreparedStatement psQuery = null;

        try {
            String sqlSelect = "SELECT local_origin_latitude, local_origin_longitude FROM location WHERE id = ?";
            psQuery = db.prepare(sqlSelect);
            psQuery.setInt(1, locationId);

            rs = psQuery.executeQuery();

            rs.next();

            Double localOriginLatitude = ResultSetReader.getDouble(rs, "local_origin_latitude");
            Double localOriginLongitude = ResultSetReader.getDouble(rs, "local_origin_longitude");
            if (localOriginLatitude != null || localOriginLongitude != null) {
                throw new IllegalStateException("the location id= " + locationId + " already has a local origin (partly) set");
            }

            String sql = "UPDATE location SET local_origin_latitude = ?, local_origin_longitude = ? WHERE id = ?";
            ps = db.prepare(sql);
            ps.setDouble(1, latitude);
            ps.setDouble(2, longitude);
            ps.setInt(3, locationId);

            int count = ps.executeUpdate();

            db.closeQuietly(null, ps);

            if (count != 1) {
                throw new SQLException("executing update on location id=" + locationId + " did not return 1 but: " + count);
            }
        } finally {
            db.closeQuietly(rs, psQuery);
            db.closeQuietly(null, ps);
        }
    }

    /**
     * Reconciles each location's point tables with its coordinate transform. Area positions trust
     * their local coordinates and get recomputed latitude, longitude and altitude, while graph and
     * path points trust their geo position and get recomputed local x, y and z. The result is true
     * only if every location found a transform and every update touched one row. A location
     * without a transform sets false but the loop goes on, whereas an exception stops it.
     */
    public boolean ensureLocalGlobalConsistency () {
        boolean result = false;
        ResultSet rs = null;
        PreparedStatement ps = null;

        try {
            String sql = "SELECT location.id FROM location, screen WHERE deleted IS NULL AND location.id = screen.location_id";
            ps = db.prepare(sql);

            rs = ps.executeQuery();
            result = true;
            while (rs.next()) {
                int locationId = rs.getInt("id");
                // The map file takes precedence; the newest picture is used only when no map
                // transform could be loaded, which includes the case where parsing the map failed.
                CoordinateTransform locationTransform = loadIpsModel(locationId);
                if (locationTransform == null) {
                    locationTransform = loadPictureModel(locationId);
                }

                if (locationTransform != null) {
                    final String areaPositionsSelectSql = // @formatter:off
                        "SELECT ap.id, ap.latitude, ap.longitude, ap.altitude, ap.local_coordinate_x x, ap.local_coordinate_y y, ap.local_coordinate_z z " +
                        "FROM area_positions ap, element_placement ep, screen_element se, screen s " +
                        "WHERE ap.element_placement_id = ep.id " +
                        "AND ep.screen_element_id = se.id " +
                        "AND se.screen_id = s.id " +
                        "AND s.location_id = ?"
                    ;
                    final String areaPositionsUpdateSql = // @formatter:off
                        "UPDATE area_positions SET latitude = ?, longitude = ?, altitude = ? WHERE id = ?"
                    ;
                    // LOCAL_PRIORITY keeps the stored local x, y and z and recomputes latitude,
                    // longitude and altitude from them, in the column order of this update.
                    boolean subResult = updateCoordinatesWithPriority(locationId, locationTransform,
                            areaPositionsSelectSql, areaPositionsUpdateSql, CoordinateSystemPriority.LOCAL_PRIORITY);
                    result &= subResult;

                    final String graphPointsSelectSql = // @formatter:off
                        "SELECT gp.id, gp.latitude, gp.longitude, gp.altitude, gp.local_coordinate_x x, gp.local_coordinate_y y, gp.local_coordinate_z z " +
                        "FROM graph_points gp, graph_edges ge, graph_info gi " +
                        "WHERE (gp.id = ge.graph_point_start_id OR gp.id = ge.graph_point_stop_id) " +
                        "AND ge.graph_info_id = gi.id " +
                        "AND gi.location_id = ?"
                    ;
                    final String graphPointsUpdateSql = // @formatter:off
                        "UPDATE graph_points SET local_coordinate_x = ?, local_coordinate_y = ?, local_coordinate_z = ? WHERE id = ?"
                    ;
                    // GLOBAL_PRIORITY keeps the stored geo position and recomputes local x, y and
                    // z from it.
                    subResult = updateCoordinatesWithPriority(locationId, locationTransform,
                            graphPointsSelectSql, graphPointsUpdateSql, CoordinateSystemPriority.GLOBAL_PRIORITY);
                    result &= subResult;

                    final String pathPointsSelectSql = // @formatter:off
                        "SELECT pp.id, pp.latitude, pp.longitude, pp.altitude, pp.local_x x, pp.local_y y, pp.local_z z " +
                        "FROM path_points pp, path p " +
                        "WHERE pp.path_id = p.id " +
                        "AND p.location_id = ?"
                    ;
                    final String pathPointsUpdateSql = // @formatter:off
                        "UPDATE path_points SET local_x = ?, local_y = ?, local_z = ? WHERE id = ?"
                    ;
                    subResult = updateCoordinatesWithPriority(locationId, locationTransform,
                            pathPointsSelectSql, pathPointsUpdateSql, CoordinateSystemPriority.GLOBAL_PRIORITY);
                    result &= subResult;
                } else {
                    LOG.info("no mapping for location id=" + locationId);
                    result = false;
                }
            }
            assert (!rs.next());
        } catch (Exception e) {
            LOG.error("could not ensure local-global consistency for every location", e);
            result = false;
        } finally {
            db.closeQuietly(rs, ps);
            db.closeQuietly(null, null);
        }

        return result;
    }

    /**
     * Parses the file of the highest map version linked to the location and returns its coordinate
     * transform. It returns null when there is no map or anything fails. The query repeats
     * MAP_FROM_CLAUSE with mf.file selected, and a second row, whether another version or another
     * map, is only logged.
     */
    private CoordinateTransform loadIpsModel (int locationId) {
        CoordinateTransform result = null;
        ResultSet rs = null;
        PreparedStatement ps = null;

        try {
            String sql = "SELECT mf.file  FROM location l, location_map_intersect lmi, map_info mi, map_versions mv, map_files mf  WHERE l.id = ? AND l.deleted IS NULL AND l.id = lmi.location_id AND lmi.deleted IS NULL AND lmi.map_id = mi.id AND mi.deleted IS NULL AND mi.id = mv.maps_id AND mv.map_file_id = mf.id  ORDER BY mv.version_nr DESC ";
            ps = db.prepare(sql);
            ps.setInt(1, locationId);
            rs = ps.executeQuery();

            if (rs.next()) {
                Blob blob = rs.getBlob("file");
                result = IpsParser.parse(blob.getBinaryStream(), null, false).getCoordinateTransform();
            }

            if (rs.next()) {
                LOG.info("more than one IPS map exists for location id=" + locationId);
            }
        } catch (Exception e) {
            LOG.error("could not load IPS file for location id=" + locationId, e);
            result = null;
        } finally {
            db.closeQuietly(rs, ps);
        }

        return result;
    }

    /**
     * Returns the transform of the location's newest picture as built by Picture.toIpsPoint, or
     * null when there is no picture or loading fails; further rows only produce a log line.
     */
    private CoordinateTransform loadPictureModel (int locationId) {
        CoordinateTransform result = null;
        ResultSet rs = null;
        PreparedStatement ps = null;

        try {
            String sql = PICTURE_QUERY_SQL;
            ps = db.prepare(sql);
            ps.setInt(1, locationId);
            rs = ps.executeQuery();

            if (rs.next()) {
                int pictureId = rs.getInt("info_id");
                Picture picture = db.loadPicture(pictureId, null);
                result = Picture.toIpsPoint(picture);
            }

            if (rs.next()) {
                LOG.info("more than one picture exists for location id=" + locationId);
            }
        } catch (Exception e) {
            LOG.error("could not load picture for location id=" + locationId, e);
            result = null;
        } finally {
            db.closeQuietly(rs, ps);
        }

        return result;
    }

    /**
     * this updates all points to have global coordinates as well as local coordinates
     * assumes that the ResultSet contains the following columns: <code>double latitude, double longitude, double altitude,
     * double x, double y, double z, int id</code>. also see {@link #readPosition(ResultSet)}
     */
    private boolean updateCoordinatesWithPriority (int locationId, CoordinateTransform locationTransform, String selectSql,
            String updateSql, CoordinateSystemPriority priority) throws SQLException {

        boolean result;
        PreparedStatement ps = null;
        ResultSet rs = null;
        PreparedStatement psUpdate = null;

        try {
            ps = db.prepare(selectSql);
            ps.setInt(1, locationId);
            rs = ps.executeQuery();

            psUpdate = db.prepare(updateSql);

            // Tracks the largest distance between a stored value and its recomputed replacement
            // over all rows of this call, for the log line after the loop.
            double maxDiff = 0.0;
            while (rs.next()) {
                int id = rs.getInt("id");
                double latitude = rs.getDouble("latitude");
                double longitude = rs.getDouble("longitude");
                double altitude = rs.getDouble("altitude");

                UtmCoordinate osmPoint = new UtmCoordinate(latitude, longitude, altitude);

                double localX = rs.getDouble("x");
                double localY = rs.getDouble("y");
                double localZ = rs.getDouble("z");
                
                Vector3D localPoint = new Vector3D(localX, localY, localZ);
                double putX, putY, putZ;
                // In GLOBAL_PRIORITY, the geo point is inverted to local and compared with the
                // stored local point by planar distance. In LOCAL_PRIORITY, the local point is
                // transformed to geo and compared by full distance. Either way the three computed
                // values fill the update's first three parameters, so updateSql must list its
                // columns in that order with the id last.
                if (priority == CoordinateSystemPriority.GLOBAL_PRIORITY) {
                    Vector3D put = locationTransform.inverseTransform(osmPoint);
                    maxDiff = Math.max(maxDiff, put.planarDistanceTo(localPoint));
                    putX = put.x;
                    putY = put.y;
                    putZ = put.z;
                } else {
                    assert priority == CoordinateSystemPriority.LOCAL_PRIORITY;
                    UtmCoordinate putResult = locationTransform.transformPoint(localPoint);
                    maxDiff = Math.max(maxDiff, putResult.distanceTo(osmPoint));
                    putX = putResult.getLatitude();
                    putY = putResult.getLongitude();
                    putZ = putResult.getAltitude();
                }

                psUpdate.setDouble(1, putX);
                psUpdate.setDouble(2, putY);
                psUpdate.setDouble(3, putZ);
                psUpdate.setInt(4, id);
                psUpdate.addBatch();
            }

            // Example: corrections of 0.004 and 0.02 give a maxDiff of 0.02, which is above
            // EPSILON's 0.01, so the line is logged at info. With no rows, maxDiff stays 0.0 and
            // is logged at debug.
            if (maxDiff <= EPSILON) {
                LOG.debug("location id=" + locationId + " had max. correction of " + maxDiff + "m");
            } else {
                LOG.info("location id=" + locationId + " had max. correction of " + maxDiff + "m");
            }
            // Here a row count other than 1 does not assert but makes the result false; counts {1,
            // 0, 1} give false, and an empty batch gives true.
            int[] executeBatch = psUpdate.executeBatch();
            result = true;
            for (int i : executeBatch) {
                result &= i == 1;
            }
        } finally {
            db.closeQuietly(rs, ps);
            db.closeQuietly(null, psUpdate);
        }
        return result;
    }

}
