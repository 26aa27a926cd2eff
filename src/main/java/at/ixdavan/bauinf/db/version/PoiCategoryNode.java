package at.ixdavan.bauinf.db.version;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.util.ResultSetReader;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * POI category with associated children.
 */
class PoiCategoryNode {

    /**
     * POI category ID
     */
    final int id;

    /**
     * parent category ID, may be <code>null</code>
     */
    Integer parentId;

    /**
     * children, <code>null</code> (before fetching child nodes)
     */
    private List<PoiCategoryNode> children;

    /**
     * Creates a POI category.
     *
     * @param id       ID
     * @param parentId parent category ID, may be <code>null</code>
     */
    public PoiCategoryNode(int id, Integer parentId) {
        this.id = id;
        this.parentId = parentId;
    }

    /**
     * Returns the children of this category.
     *
     * @param db database
     * @return list of children, never <code>null</code> (but for a leaf node, the list is empty)
     * @throws SQLException database error
     */
    public List<PoiCategoryNode> getChildren(CadmsDB db) throws SQLException {

        PreparedStatement stmt = null;
        ResultSet rs = null;

        // Children are fetched at most once per node and then cached, and the cache is not
        // refreshed if the database changes.
        if (children == null) {
            List<PoiCategoryNode> childrenList = new ArrayList<>();
            try {
                stmt = db.prepare("SELECT id, parent_id FROM poi_category WHERE parent_id = ? ORDER BY order_rank");
                stmt.setInt(1, id);
                rs = stmt.executeQuery();
                while (rs.next()) {
                    int catId = rs.getInt("id");
                    // Every row here has parent_id equal to this node's ID, and flattenCategories
                    // overwrites it afterwards.
                    Integer catParentId = ResultSetReader.getInteger(rs, "parent_id");
                    childrenList.add(new PoiCategoryNode(catId, catParentId));
                }
                children = childrenList;
            } finally {
                db.closeQuietly(rs, stmt);
            }
        }
        return children;
    }
}
