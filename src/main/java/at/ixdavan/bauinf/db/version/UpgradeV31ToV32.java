package at.ixdavan.bauinf.db.version;

import at.ixdavan.bauinf.db.ApplicationSettings;
import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.util.ResultSetReader;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * v31 to v32: flatten POI categories on root level
 */
public class UpgradeV31ToV32 {

    /**
     * logger, never null
     */
    private static final Logger logger = Logger.getLogger(UpgradeV31ToV32.class);

    /**
     * database instance
     */
    private final CadmsDB db;

    /**
     * Constructor.
     *
     * @param db database, must not be <code>null</code>
     */
    public UpgradeV31ToV32(CadmsDB db) {
        this.db = db;
    }

    /**
     * Performs the upgrade.
     *
     * @return <code>true</code> for success and <code>false</code> when an error occurred
     */
    public boolean upgrade() {

        boolean success;

        try {
            success = true;

            // update schema
            String preUpdateDDL = db.readScript("ddl_upgrade_v31_to_v32_beginn.sql");
            db.executeScript(preUpdateDDL, true);


            ResultSet rs = null;
            PreparedStatement screenQuery = null;
            try {
                // get id of home screen
                screenQuery = db.prepare("SELECT id, location_id, type FROM screen_properties WHERE home_screen = true");
                // The home screen query must return exactly one row; zero rows fails without a log
                // entry, two or more rows fails with an error and no data changes.
                rs = screenQuery.executeQuery();
                if (rs.next()) {

                    int screenId = rs.getInt("id");
                    int locationId = rs.getInt("location_id");
                    int screenType = rs.getInt("type");

                    // process only if single home screen
                    boolean hasOnlyOneHomeScreen = !rs.next();

                    // Closed early so the nested steps below run without this cursor open; the
                    // second close in the finally block then runs on already closed objects.
                    db.closeQuietly(rs, screenQuery);

                    if (hasOnlyOneHomeScreen) {

                        // only flatten for screens of type 1
                        if (screenType == 1) {
                            // A failed step only clears the success flag, so intersects and the
                            // start point are still processed after a flattening failure.
                            if (!flattenCategories(screenId, locationId)) {
                                success = false;
                            }

                        }

                        // create missing POI intersects
                        if (!createMissingPoiIntersects(screenId, locationId)) {
                            success = false;
                        }

                        // This step runs for every screen type, not just type 1, and it runs after
                        // the intersects are created.
                        if (!updateStartPoint()) {
                            success = false;
                        }

                    } else {
                        logger.error("conversion to screen concept has not created exactly one screen.");
                        success = false;
                    }
                } else {
                    success = false;
                }

            } finally {
                db.closeQuietly(rs, screenQuery);
            }

        } catch (IOException ex) {
            success = false;
            logger.error("could not load DDL file", ex);
        } catch (SQLException ex) {
            success = false;
            logger.error("error when running DDL script, flattening categories, or setting default selected category", ex);
        }
        return success;
    }

    /**
     * Flattens the categories involved with the given screen and location.
     *
     * @param screenId   screen ID
     * @param locationId location ID
     * @return <code>true</code> for success and <code>false</code> when an error occurred
     * @throws SQLException database error
     */
    private boolean flattenCategories(int screenId, int locationId) throws SQLException {
        boolean success = true;

        PreparedStatement updateStmt = null;
        ResultSet rs = null;
        PreparedStatement ooiRootStmt = null;
        try {

            // look-up ooi root category id based on location
            ooiRootStmt = db.prepare("SELECT object_of_interest_category_id FROM location_root_categories WHERE screen_id = ? AND location_id = ?");
            ooiRootStmt.setInt(1, screenId);
            ooiRootStmt.setInt(2, locationId);
            rs = ooiRootStmt.executeQuery();

            // Only the first row is read, so if one screen and location have several root
            // categories, only the first is flattened.
            if (rs.next()) {
                int ooiRootId = rs.getInt("object_of_interest_category_id");
                PoiCategoryNode ooiRootNode = new PoiCategoryNode(ooiRootId, null);
                List<PoiCategoryNode> categories = new ArrayList<>();
                categories.add(ooiRootNode);

                // flatten categories
                for (int i = 0; i < categories.size(); i++) {
                    PoiCategoryNode node = categories.get(i);
                    List<PoiCategoryNode> children = node.getChildren(db);
                    if (children.size() > 0) {
                        for (PoiCategoryNode child : children) {
                            // Direct children of the root keep the root as parent, and deeper
                            // nodes take their parent's already rewritten parent. In the example,
                            // A, A1 and B all end up with parent R.
                            child.parentId = node.parentId != null ? node.parentId : node.id;
                        }
                        categories.addAll(i + 1, children);
                    }
                }

                // update database (skip first row as root category)
                for (int index = 0; index < categories.size(); index++) {
                    PoiCategoryNode node = categories.get(index);
                    if (node.parentId != null) {
                        // A new statement is prepared and closed for each row, and the finally
                        // block closes only the last one.
                        updateStmt = db.prepare("UPDATE poi_category SET parent_id = ?, order_rank = ? WHERE id = ?");
                        updateStmt.setInt(1, node.parentId);
                        updateStmt.setInt(2, index);
                        updateStmt.setInt(3, node.id);
                        updateStmt.executeUpdate();
                        db.closeQuietly(null, updateStmt);
                    }
                }
            } else {
                logger.error("no ooi root category available.");
                success = false;
            }
        } finally {
            db.closeQuietly(rs, ooiRootStmt);
            db.closeQuietly(null, updateStmt);
        }

        return success;
    }

    /**
     * Creates missing POI intersects for the given screen and location.
     *
     * @param screenId   screen ID
     * @param locationId location ID
     * @return <code>true</code> for success and <code>false</code> when an error occurred (currently not applicable)
     * @throws SQLException database error
     */
    private boolean createMissingPoiIntersects(int screenId, int locationId) throws SQLException {

        boolean success = true;

        PreparedStatement insertStmt = null;
        ResultSet rs = null;
        PreparedStatement missingIntersectStmt = null;
        try {

            // look-up POIs that miss an intersect
            missingIntersectStmt = db.prepare("SELECT id FROM poi WHERE deleted IS NULL AND id NOT IN (SELECT poi_id FROM location_poi_intersect WHERE screen_id = ?)");
            missingIntersectStmt.setInt(1, screenId);
            rs = missingIntersectStmt.executeQuery();

            while (rs.next()) {
                int poiId = rs.getInt("id");
                insertStmt = db.prepare("INSERT INTO location_poi_intersect (poi_id, location_id, screen_id) values (?,?,?)");
                insertStmt.setInt(1, poiId);
                insertStmt.setInt(2, locationId);
                insertStmt.setInt(3, screenId);
                insertStmt.executeUpdate();
                db.closeQuietly(null, insertStmt);
            }
        } finally {
            db.closeQuietly(rs, missingIntersectStmt);
            db.closeQuietly(null, insertStmt);
        }
        return success;
    }

    /**
     * Sets the start point (from application_settings) as default selected category, replacing the start point.
     *
     * @return <code>true</code> for success, <code>false</code> otherwise
     * @throws SQLException database error
     */
    private boolean updateStartPoint() throws SQLException {
        boolean success = true;

        PreparedStatement startPointQuery = null;
        ResultSet startPointRS = null;
        PreparedStatement selectCategoryIdQuery = null;
        ResultSet selectCategoryIdRS = null;
        PreparedStatement updateStmt = null;
        PreparedStatement deleteStartPointStmt = null;
        try {

            // read start point (POI ID)
            startPointQuery = db.prepare("SELECT id, value FROM application_settings WHERE application_id = ? AND key = ? AND type = ?");
            startPointQuery.setInt(1, ApplicationSettings.APPLICATION.MOBILE_APP.getIdInDatabase());
            startPointQuery.setString(2, "App Start point");
            startPointQuery.setInt(3, ApplicationSettings.TYPE.INTEGER.getIdInDatabase());
            startPointRS = startPointQuery.executeQuery();

            // If no start point setting exists, nothing changes and the step still counts as a
            // success.
            if (startPointRS.next()) {

                int appSettingsStartPointId = startPointRS.getInt("id");
                // The stored value is text and must hold an integer, otherwise
                // NumberFormatException escapes, which upgrade() does not catch.
                int startPointId = Integer.parseInt(startPointRS.getString("value"));

                // look-up POI category of start point
                selectCategoryIdQuery = db.prepare("SELECT category_id FROM poi_poi_category_intersect WHERE poi_id = ?");
                selectCategoryIdQuery.setInt(1, startPointId);
                selectCategoryIdRS = selectCategoryIdQuery.executeQuery();

                // The first category row wins, and the query has no ORDER BY, so the database
                // decides which row that is.
                if (selectCategoryIdRS.next()) {
                    int categoryId = selectCategoryIdRS.getInt("category_id");

                    // update home screen properties
                    updateStmt = db.prepare("UPDATE screen_properties SET default_selected_ooi_category_id = ?");
                    updateStmt.setInt(1, categoryId);
                    updateStmt.executeUpdate();

                    // check if the start POI is associated with multiple topology categories (misconfiguration -> log)
                    if (selectCategoryIdRS.next()) {
                        StringBuilder ignoredIds = new StringBuilder();
                        do {
                            int ignoredCategoryId = selectCategoryIdRS.getInt("category_id");

                            // filter out intersections with OOIs attached to the location
                            if (!hasLocationRoot(ignoredCategoryId)) {
                                ignoredIds.append(ignoredCategoryId).append(',');
                            }
                        } while (selectCategoryIdRS.next());

                        // log warning only when multiple TOP cats are associated
                        if (ignoredIds.length() > 0) {
                            ignoredIds.setLength(ignoredIds.length() - 1); // remove trailing comma
                            String message = "start POI (application_settings) is associated with multiple categories, " +
                                    "only the first is used, ID=" + categoryId + "; ignored ID(s): " + ignoredIds;
                            logger.warn(message);
                        }

                    }

                    /**
                     * Remove start point from DB.
                     */
                    deleteStartPointStmt = db.prepare("DELETE FROM application_settings WHERE id = ?");
                    // The setting is deleted only once a category was found, so when the lookup
                    // fails the start point stays in place.
                    deleteStartPointStmt.setInt(1, appSettingsStartPointId);
                    deleteStartPointStmt.executeUpdate();
                    // This message is logged inside the last step even if earlier steps have
                    // already failed.
                    logger.info("database upgrade successful, current version: v32");


                } else {
                    logger.error("could not find category associated with start POI, id=" + startPointId);
                    success = false;
                }
            }

        } finally {
            db.closeQuietly(startPointRS, startPointQuery);
            db.closeQuietly(selectCategoryIdRS, selectCategoryIdQuery);
            db.closeQuietly(null, updateStmt);
            db.closeQuietly(null, deleteStartPointStmt);
        }

        return success;
    }

    /**
     * Checks if the given topology category is associated to a root OOI category and thus
     * selectable as intersection on the location.
     *
     * @param topologyCategoryId topology category ID
     * @return <code>true</code> topology category is associated to root OOI category,
     * <code>false</code> otherwise
     */
    private boolean hasLocationRoot(int topologyCategoryId) throws SQLException {
        ResultSet rs = null;
        // The lookup goes through the root of the topology category, not the category itself.
        int topRootId = findRootCategory(topologyCategoryId);
        PreparedStatement locationRootQuery = null;
        try {
            locationRootQuery = db.prepare("SELECT id FROM location_root_categories WHERE topology_category_id = ?");
            locationRootQuery.setInt(1, topRootId);
            rs = locationRootQuery.executeQuery();
            return rs.next();
        } finally {
            db.closeQuietly(rs, locationRootQuery);
        }
    }

    /**
     * Finds the root category of the given POI category ID.
     *
     * @param catId POI category ID
     * @return root category ID, never <code>null</code>
     * @throws SQLException database error
     */
    private Integer findRootCategory(Integer catId) throws SQLException {

        // The walk follows parent_id links until it reaches a null parent. A cycle in poi_category
        // would make this loop forever.
        while (true) {
            Integer parent = findParentCategory(catId);
            if (parent == null) {
                return catId;
            } else {
                catId = parent;
            }
        }
    }

    /**
     * Returns the parent category ID of the given category.
     *
     * @param catId category ID
     * @return parent category ID or <code>null</code>
     * @throws SQLException database error
     */
    private Integer findParentCategory(Integer catId) throws SQLException {

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = db.prepare("SELECT parent_id FROM poi_category WHERE id = ?");
            stmt.setInt(1, catId);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return ResultSetReader.getInteger(rs, "parent_id");
            } else {
                // An unknown ID throws an unchecked exception, which upgrade() does not catch.
                throw new IllegalArgumentException("unknown poi_category id: " + catId);
            }
        } finally {
            db.closeQuietly(rs, stmt);
        }
    }
}
