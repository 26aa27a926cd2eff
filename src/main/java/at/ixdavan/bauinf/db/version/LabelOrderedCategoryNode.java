/*
 * Walks the poi_category tree one level at a time for upgrade code, querying the children of a
 * node by parent_id the first time they are asked for. Each node carries only its id, so the
 * caller passes the database to every getChildren call.
 */
package at.ixdavan.bauinf.db.version;

import at.ixdavan.bauinf.db.CadmsDB;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Minimal category node used only during upgrades, holding the id and lazily loaded children.
 */
class LabelOrderedCategoryNode {
    final int id;
    private List<LabelOrderedCategoryNode> children;

    public LabelOrderedCategoryNode(int id) {
        this.id = id;
    }

    /**
     * Children are ordered by label ascending, which defines the rank order. The list is loaded
     * once and cached. A failed query leaves the cache empty, so the next call queries again. An
     * empty result is cached as an empty list.
     */
    public List<LabelOrderedCategoryNode> getChildren(CadmsDB db) throws SQLException {
        if(children == null) {
            // Filled as a local list and assigned to the field only after all rows are read, so an
            // exception never leaves a partial list cached.
            List<LabelOrderedCategoryNode> children = new ArrayList<>();
            PreparedStatement statement = null;
            ResultSet result = null;
            try {
                statement = db.prepare("SELECT id FROM poi_category WHERE parent_id = ? ORDER BY label ASC");
                statement.setInt(1, id);
                result = statement.executeQuery();
                while(result.next())
                {
                    // Shadows the field id; each child starts with no children loaded.
                    int id = result.getInt("id");
                    children.add(new LabelOrderedCategoryNode(id));
                }

                this.children = children;
            }
            finally {
                // Closes the result and the statement even when the query throws; the SQLException
                // then reaches the caller.
                db.closeQuietly(result, statement);
            }
        }

        return children;
    }
}
