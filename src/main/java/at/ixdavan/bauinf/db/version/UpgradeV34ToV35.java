package at.ixdavan.bauinf.db.version;

import at.ixdavan.bauinf.db.CadmsDB;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * v34 to v35: Convert multiple POIs per category in PMT to POIs using a sub-category.
 */
public class UpgradeV34ToV35 {

    /**
     * logger, never null
     */
    private static final Logger logger = Logger.getLogger(UpgradeV34ToV35.class);

    /**
     * map (key = category ID, value = number of sub-categories created per category so far)
     */
    private final Map<Integer, Integer> subCategoryCounts = new HashMap<>();

    /**
     * database instance
     */
    private final CadmsDB db;

    /**
     * Creates the upgrade instance.
     *
     * @param db database, must not be <code>null</code>
     */
    public UpgradeV34ToV35(CadmsDB db) {
        this.db = db;
    }

    /**
     * Checks PMT screen elements that the same OOI category is attached
     * and converts those affected
     *
     * @return <code>true</code> if successful, else <code>false</code>
     */
    public boolean upgrade() {
        ResultSet rs = null;
        PreparedStatement categoryQuery = null;
        try {
            String ddlBeginScript = db.readScript("ddl_upgrade_v34_to_v35_begin.sql");
            db.executeScript(ddlBeginScript, true);

            // Only elements whose OOI category is shared by more than one element are selected,
            // sorted so that equal categories sit next to each other.
            StringBuilder where = new StringBuilder()
                    .append("SELECT se.id, se.poi_id, se.ooi_category_id, poi.label AS poi_label, poi.description AS poi_description, pc.label AS category_label ")
                    .append(" FROM screen_element se, poi, poi_category pc ")
                    .append(" WHERE se.poi_id = poi.id AND pc.id = se.ooi_category_id AND ooi_category_id IN ")
                    .append("   (SELECT ooi_category_id FROM screen_element WHERE ooi_category_id IS NOT NULL GROUP BY ooi_category_id HAVING COUNT(*) > 1)")
                    .append(" ORDER BY ooi_category_id, poi.id");
            categoryQuery = db.prepare(where.toString());
            rs = categoryQuery.executeQuery();

            // New ranks continue after the global maximum, so they never collide with existing
            // ranks. If the table is empty, MAX is NULL, getInt reads 0, and ranks start at 1.
            int childOrderRank = findMaxOrderRank() + 1;
            int previousCategory = -1;
            while (rs.next()) {
                int screenElementId = rs.getInt("id");
                int poiId = rs.getInt("poi_id");
                int parentCategoryId = rs.getInt("ooi_category_id");
                String poiLabel = rs.getString("poi_label");
                String poiDescription = rs.getString("poi_description");
                String categoryLabel = rs.getString("category_label");

                // create new category, if at least two POIs are attached
                if (previousCategory == parentCategoryId) {
                    createSubCategory(screenElementId, parentCategoryId, categoryLabel, poiId, poiLabel, poiDescription, childOrderRank);
                    childOrderRank++;
                }
                // The -1 start value never equals a real category ID, assuming IDs are not
                // negative.
                previousCategory = parentCategoryId;
            }

            String ddlCompleteScript = db.readScript("ddl_upgrade_v34_to_v35_complete.sql");
            db.executeScript(ddlCompleteScript, true);
            return true;
        } catch (Exception ex) {
            logger.error("could not convert multiple POIs per OOI category to using sub-categries", ex);
            return false;
        } finally {
            db.closeQuietly(rs, categoryQuery);
        }
    }

    /**
     * Creates a new sub-category with given label under the parent category ID and
     * links the screen element with ID to the new category.
     *
     * @param screenElementId  screen element ID, must not be <code>null</code>
     * @param parentCategoryId parent category ID, must not be <code>null</code>
     * @param categoryLabel    label of parent category ID, must not be <code>null</code>
     * @param poiId            POI ID, must not be <code>null</code>
     * @param poiLabel         POI label, must not be <code>null</code>
     * @param poiDescription   POI description, must not be <code>null</code>
     * @param newOrderRank     order rank (only > 0)
     * @throws SQLException SQL error
     */
    private void createSubCategory(int screenElementId, int parentCategoryId, String categoryLabel, int poiId, String poiLabel, String poiDescription, int newOrderRank) throws SQLException {

        // The per-parent count is kept up to date here but is not read anywhere else in the code
        // shown.
        Integer counter = subCategoryCounts.get(parentCategoryId);
        if (counter == null) {
            counter = 0;
        }
        subCategoryCounts.put(parentCategoryId, counter + 1);
        PreparedStatement setNewCategoryStmt = null;
        int newCategoryId;
        PreparedStatement createCategoryQuery = null;
        try {
            // create sub-category as clone of POI element
            String sequenceName = "poi_category_id_seq";
            // The new ID comes from the category sequence.
            newCategoryId = db.nextSequenceValue(sequenceName);
            createCategoryQuery = db.prepare("INSERT INTO poi_category SET id = ?, label = ?, description = ?, parent_id = ?, order_rank = ?");
            createCategoryQuery.setInt(1, newCategoryId);
            createCategoryQuery.setString(2, poiLabel);
            createCategoryQuery.setString(3, poiDescription);
            createCategoryQuery.setInt(4, parentCategoryId);
            createCategoryQuery.setInt(5, newOrderRank);
            createCategoryQuery.executeUpdate();

            // attach new category only to the tested PMT screen elements
            setNewCategoryStmt = db.prepare("UPDATE screen_element SET ooi_category_id = ? WHERE id = ?");
            setNewCategoryStmt.setInt(1, newCategoryId);
            setNewCategoryStmt.setInt(2, screenElementId);
            setNewCategoryStmt.executeUpdate();

            StringBuilder sb = new StringBuilder()
                    .append("created sub-category (id= ").append(newCategoryId)
                    .append(", parent_id=").append(parentCategoryId)
                    .append(", label='").append(poiLabel).append("', description='").append(poiDescription)
                    .append("') and linked screen element (id=").append(screenElementId)
                    .append(", poi_id=").append(poiId)
                    .append(", previous ooi_category_id=").append(parentCategoryId)
                    .append(") to it.");

            logger.info(sb.toString());
        } finally {
            db.closeQuietly(null, createCategoryQuery);
            db.closeQuietly(null, setNewCategoryStmt);
        }
    }

    /**
     * Finds the max order rank in the category table.
     *
     * @return max POI order rank of all categories
     * @throws SQLException SQL error
     */
    private int findMaxOrderRank() throws SQLException {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            stmt = db.prepare("SELECT MAX(order_rank) AS max_rank FROM poi_category");
            rs = stmt.executeQuery();
            // An aggregate query always returns one row, so the result of next() is not checked.
            rs.next();
            return rs.getInt("max_rank");
        } finally {
            db.closeQuietly(rs, stmt);
        }
    }
}
