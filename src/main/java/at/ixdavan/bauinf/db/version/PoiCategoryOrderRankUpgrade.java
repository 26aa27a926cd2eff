package at.ixdavan.bauinf.db.version;

import at.ixdavan.bauinf.db.CadmsDB;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;

public class PoiCategoryOrderRankUpgrade {
    private static final Logger logger = Logger.getLogger(PoiCategoryOrderRankUpgrade.class);

    private final CadmsDB database;

    public PoiCategoryOrderRankUpgrade(CadmsDB db) {
        this.database = db;
    }

    /**
     * Walk through category tree and update order ranks according to current alphabetical order
     */
    public boolean migrateOrderRanks() {
        boolean success = true;

        PreparedStatement statement = null;
        ResultSet result = null;

        try {
            statement = database.prepare("SELECT id FROM poi_category WHERE parent_id IS NULL");
            result = statement.executeQuery();
            while(result.next()) {
                int rootId = result.getInt("id");
                LabelOrderedCategoryNode root = new LabelOrderedCategoryNode(rootId);
                boolean rootSuccess = updateChildOrderRanks(root);
                success = success && rootSuccess;
            }
        } catch (Exception e) {
            logger.error("Could not convert alphabetical sorting to order rank sorting", e);
            success = false;
        } finally {
            database.closeQuietly(result, statement);
        }

        return success;
    }

    /**
     * Update order ranks of children according to current alphabetical order
     * @param category parent category whose children are ranked
     * @return true if all order ranks below the category were updated
     * @throws java.sql.SQLException if the children could not be loaded
     */
    private boolean updateChildOrderRanks(LabelOrderedCategoryNode category) throws SQLException {
        // Ranks start at 0 per parent, e.g. children labelled B, A, C get A=0, B=1, C=2. The
        // recursion descends into a child only after its own update ran. A cycle in parent_id
        // would recurse without end.
        boolean success = true;
        List<LabelOrderedCategoryNode> children = category.getChildren(database);
        for(int i=0; i<children.size(); ++i) {
            PreparedStatement statement = null;
            try {
                // Prepared once per child inside the loop so each statement is closed in finally
                // even when the child's subtree fails.
                statement = database.prepare("UPDATE poi_category SET order_rank = ? WHERE id = ?");
                statement.setInt(1, i);
                statement.setInt(2, children.get(i).id);
                statement.executeUpdate();
                boolean childSuccess = updateChildOrderRanks(children.get(i));
                success = success && childSuccess;
            } catch(SQLException e) {
                logger.error("could not change order_rank of category, id=" + children.get(i).id, e);
                success = false;
            } finally {
                database.closeQuietly(null, statement);
            }
        }

        return success;
    }
}
