package at.ixdavan.bauinf.db.version;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.util.ResultSetReader;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * v33 to v34: add element placements from GIS POI area.
 */
public class UpgradeV33ToV34 {

    /**
     * logger, never null
     */
    private static final Logger logger = Logger.getLogger(UpgradeV33ToV34.class);

    /**
     * map (key = screen ID, value = screen's topology root)
     */
    private final Map<Integer, Integer> topologyRootByScreen = new HashMap<>();

    /**
     * map (key = screen ID, value = screen's OOI root)
     */
    private final Map<Integer, Integer> ooiRootByScreen = new HashMap<>();

    /**
     * database instance
     */
    private final CadmsDB db;

    /**
     * Creates the upgrade instance.
     *
     * @param db database, must not be <code>null</code>
     */
    public UpgradeV33ToV34(CadmsDB db) {
        this.db = db;
    }

    /**
     * Performs the upgrade.
     *
     * @return <code>true</code> for success and <code>false</code> when an error occurred
     */
    public boolean upgrade() {

        ResultSet rs = null;
        PreparedStatement screenElementQuery = null;
        try {

            String beginScript = db.readScript("ddl_upgrade_v33_to_v34_beginn.sql");
            db.executeScript(beginScript, true);

            // The screen roots must be loaded before any group is processed, because isOnOoiRoot
            // and isOnTopologyRoot read these maps.
            loadScreenRoots(db);

            // Ordering by poi_id lets consecutive rows form one group per POI.
            String query = "SELECT id, category_id, screen_id, poi_id, short_click_action, long_click_action FROM screen_element ORDER BY poi_id";
            screenElementQuery = db.prepare(query);
            rs = screenElementQuery.executeQuery();

            // find POIs with attached topology and GIS element
            int poiCount = 0;
            List<ScreenElement> poiGroup = new ArrayList<>();
            while (rs.next()) {

                int screenElementId = rs.getInt("id");
                int categoryId = rs.getInt("category_id");
                int screenId = rs.getInt("screen_id");
                int poiId = rs.getInt("poi_id");
                Integer shortClickAction = ResultSetReader.getInteger(rs, "short_click_action");
                Integer longClickAction = ResultSetReader.getInteger(rs, "long_click_action");
                ScreenElement screenElement = new ScreenElement(screenElementId, categoryId, screenId, poiId, shortClickAction, longClickAction);

                // Grouping only works because the query is sorted by poi_id. An empty group takes
                // the first row.
                if (poiGroup.isEmpty() || poiGroup.get(0).poiId == screenElement.poiId) {
                    // next element for same POI
                    poiGroup.add(screenElement);
                } else {
                    // first element for next POI -> merge previous, and start next POI group

                    // check if only two elements found, and merge
                    assert poiGroup.size() <= 2;
                    // The assert runs only when assertions are enabled; otherwise larger groups
                    // are processed as they are.
                    processPoiGroup(poiGroup);

                    poiGroup.clear();
                    poiGroup.add(screenElement);
                    poiCount++;
                }
            }
            // This flushes the last group. It is skipped on an empty list when screen_element
            // has no rows.
            if (!poiGroup.isEmpty()) {
                processPoiGroup(poiGroup);
            }
            // The count adds one for the final group, so it reports 1 even when no rows exist.
            logger.info("processed POIs: " + (poiCount + 1));

            // This script runs only after every group is saved. Any exception before it skips the
            // script and returns false.
            String notNullDDL = db.readScript("ddl_upgrade_v33_to_v34_complete.sql");
            db.executeScript(notNullDDL, true);

            return true;
        } catch (Exception ex) {
            logger.error("", ex);
            return false;
        } finally {
            db.closeQuietly(rs, screenElementQuery);
            db.closeQuietly((ResultSet) null, (Statement) null);
        }
    }

    /**
     * Processes the elements of a POI group. Each POI appears at most two times:
     * <ol>
     * <li>on the GIS screen (only when a polygon is also associated)</li>
     * <li>on the screen with the corresponding topology start category</li>
     * </ol>
     * <p>
     * <ol>
     * <li>Element placements are created for platform element POIs where a polygon is present on GIS.</li>
     * <li>When both elements are given (platform element + GIS) then action flags are merged.</li>
     * <li>Finally, the POI-specific OOI selection filter is updated from the platform element (if present).</li>
     * </ol>
     *
     * @param poiGroup screen elements, never <code>null</code>
     * @throws SQLException database error
     */
    private void processPoiGroup(List<ScreenElement> poiGroup) throws SQLException {

        ScreenElement topologyElement = null;
        ScreenElement ooiElement = null;

        // find out which element is the GIS element and which the platform element (in any order)
        for (ScreenElement screenElement : poiGroup) {
            // OOI membership is checked first, so a category under both roots counts as an OOI
            // element.
            if (isOnOoiRoot(screenElement.categoryId, screenElement.screenId)) {
                assert ooiElement == null;
                ooiElement = screenElement;
            } else if (isOnTopologyRoot(screenElement.categoryId, screenElement.screenId)) {
                assert topologyElement == null;
                topologyElement = screenElement;
            } else {
                logger.error("category ID is not attached to valid root: " +
                        "categoryId=" + screenElement.categoryId + " screenElementId=" + screenElement.screenId);
                assert false;
            }
        }

        // select target screen elements
        ScreenElement target = topologyElement != null ? topologyElement : ooiElement;
        ScreenElement source = target == topologyElement ? ooiElement : topologyElement;

        // If no element matched a root, target is null, and with assertions off the next
        // dereference throws a NullPointerException.
        assert target != null && target != source;

        // add default OOI category screen element from GIS screen
        if (source != null) {

            // merge click actions
            if (source.shortClickAction != null) {
                assert target.shortClickAction == null || target.shortClickAction.equals(source.shortClickAction);
                // A non-null source action overwrites the target action. Differing values are
                // caught only by the assert.
                target.shortClickAction = source.shortClickAction;
            }
            if (source.longClickAction != null) {
                assert target.longClickAction == null || target.longClickAction.equals(source.longClickAction);
                target.longClickAction = source.longClickAction;
            }
        }

        if (ooiElement != null) {
            // If the OOI element is the target itself, it records its own category as the OOI
            // filter.
            target.ooiCategoryId = ooiElement.categoryId;
        }

        // create element placement for POI element
        if (topologyElement != null) {

            PlacementInfo placementInfo = findPlacement(topologyElement.poiId);
            if (placementInfo != null && placementInfo.hasArea) {
                updatePlacement(placementInfo, topologyElement.categoryId, target);
            } else {
                logger.debug("screenElement id=" + topologyElement.id + ", poi_id=" + topologyElement.poiId + " has topology id=" + topologyElement.categoryId + " but no area -> do not add element_placement");
            }
        }

        // The surviving row is saved before the duplicate is deleted.
        saveScreenElement(target);

        // remove duplicate GIS screen element
        if (source != null) {
            deleteScreenElement(source);
        }
    }

    /**
     * Updates the OOI category, short and long click actions of the given screen element
     * and saves the changes to the database.
     *
     * @param screenElement screen element, never <code>null</code>
     * @throws SQLException database error
     */
    private void saveScreenElement(ScreenElement screenElement) throws SQLException {
        PreparedStatement updateQuery = null;
        try {
            String query = "UPDATE screen_element SET ooi_category_id = ?, short_click_action = ?, long_click_action = ? WHERE id = ?";
            updateQuery = db.prepare(query);
            if (screenElement.ooiCategoryId == null) {
                updateQuery.setNull(1, Types.INTEGER);
            } else {
                updateQuery.setInt(1, screenElement.ooiCategoryId);
            }
            if (screenElement.shortClickAction == null) {
                updateQuery.setNull(2, Types.INTEGER);
            } else {
                updateQuery.setInt(2, screenElement.shortClickAction);
            }
            if (screenElement.longClickAction == null) {
                updateQuery.setNull(3, Types.INTEGER);
            } else {
                updateQuery.setInt(3, screenElement.longClickAction);
            }
            updateQuery.setInt(4, screenElement.id);
            updateQuery.executeUpdate();
        } finally {
            db.closeQuietly(null, updateQuery);
        }
    }

    /**
     * Deletes the given screen element.
     *
     * @param screenElement screen element, never <code>null</code>
     * @throws SQLException database error
     */
    private void deleteScreenElement(ScreenElement screenElement) throws SQLException {
        PreparedStatement deleteQuery = null;
        try {
            deleteQuery = db.prepare("DELETE FROM screen_element WHERE id = ?");
            deleteQuery.setInt(1, screenElement.id);
            deleteQuery.executeUpdate();
        } finally {
            db.closeQuietly(null, deleteQuery);
        }
    }

    /**
     * Returns element placement info for corresponding POI.
     *
     * @param poiId POI ID
     * @return placement info or <code>null</code>
     * @throws SQLException database error
     */
    private PlacementInfo findPlacement(int poiId) throws SQLException {

        // Only the first placement is used; more are checked only by the assert below.
        PlacementInfo result = null;

        PreparedStatement selectQuery = null;
        ResultSet rs = null;
        try {
            String query = "SELECT ep.id as placement_id, (SELECT count(*) FROM area_positions ap WHERE ap.element_placement_id = ep.id) as position_count FROM element_placement ep WHERE ep.poi_id = ?";
            selectQuery = db.prepare(query);
            selectQuery.setInt(1, poiId);
            rs = selectQuery.executeQuery();
            if (rs.next()) {
                int placementId = rs.getInt("placement_id");
                // The placement counts as having an area when at least one row in area_positions
                // points to it.
                boolean hasArea = rs.getInt("position_count") > 0;
                result = new PlacementInfo(placementId, hasArea);
            }
            assert !rs.next();
        } finally {
            db.closeQuietly(rs, selectQuery);
        }
        return result;
    }

    /**
     * Updates the element placement of a POI with given placement info.
     *
     * @param placementInfo     placement info for the platform element category, never <code>null</code>
     * @param platformCategoryId platform element category ID (ie. start point category)
     * @param platformElement   platform element, never <code>null</code>
     * @throws SQLException database error
     */
    private void updatePlacement(PlacementInfo placementInfo, int platformCategoryId, ScreenElement platformElement) throws SQLException {

        PreparedStatement updateQuery = null;
        try {
            String query = "UPDATE element_placement SET topology_category_id = ?, screen_element_id = ? WHERE id = ?";
            updateQuery = db.prepare(query);
            updateQuery.setInt(1, platformCategoryId);
            updateQuery.setInt(2, platformElement.id);
            updateQuery.setInt(3, placementInfo.placementId);
            updateQuery.executeUpdate();
        } finally {
            db.closeQuietly(null, updateQuery);
        }
    }

    /**
     * Loads roots of all screens into memory.
     *
     * @param db database, never <code>null</code>
     * @throws SQLException database error
     */
    private void loadScreenRoots(CadmsDB db) throws SQLException {
        ResultSet rs = null;
        PreparedStatement screenQuery = null;
        try {
            // Null root IDs are read as 0 by getInt.
            screenQuery = db.prepare("SELECT id, topology_root_category_id, ooi_root_category_id FROM screen");
            rs = screenQuery.executeQuery();
            while (rs.next()) {
                int screenId = rs.getInt("id");
                int topologyRootId = rs.getInt("topology_root_category_id");
                int ooiRootId = rs.getInt("ooi_root_category_id");
                topologyRootByScreen.put(screenId, topologyRootId);
                ooiRootByScreen.put(screenId, ooiRootId);
            }
        } finally {
            db.closeQuietly(rs, screenQuery);
        }
    }

    /**
     * Checks if given category is underneath the screen's TOP root component.
     *
     * @param categoryId POI category ID
     * @param screenId   screen ID
     * @return <code>true</code> if the category ID is a descendant of the root category
     * @throws SQLException database error
     */
    private boolean isOnTopologyRoot(Integer categoryId, Integer screenId) throws SQLException {
        Integer rootId = findRootCategory(categoryId);
        // An unknown screen gives null from the map, and equals then returns false.
        return rootId.equals(topologyRootByScreen.get(screenId));
    }

    /**
     * Checks if given category is underneath the screen's OOI root component.
     *
     * @param categoryId POI category ID
     * @param screenId   screen ID
     * @return <code>true</code> if the category ID is a descendant of the root category
     * @throws SQLException database error
     */
    private boolean isOnOoiRoot(Integer categoryId, Integer screenId) throws SQLException {
        Integer rootId = findRootCategory(categoryId);
        return rootId.equals(ooiRootByScreen.get(screenId));
    }

    /**
     * Finds the root category of the given POI category ID.
     *
     * @param catId POI category ID
     * @return root category ID, never <code>null</code>
     * @throws SQLException database error
     */
    private Integer findRootCategory(Integer catId) throws SQLException {

        // The walk follows parent_id links until it reaches a null parent. A cycle would make this
        // loop forever.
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
                throw new IllegalArgumentException("unknown poi_category id: " + catId);
            }
        } finally {
            db.closeQuietly(rs, stmt);
        }
    }
}
