/*
 * Models a tree of POI categories stored in poi_category, where each row points to its parent
 * through parent_id. Instances are cached by id in a shared static map. Loading goes through
 * findById/findByIds, which consult the cache and batch-load the rest with loadByIds. Children and
 * parent are resolved lazily: the child list is filled from the database on first use and kept
 * sorted by rank. Changes in the tree go through setParent, addChildren and removeChild, which
 * keep both sides consistent. save walks up and saves ancestors first. delete refuses to run while
 * POIs or children depend on the category.
 */
package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.POI;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.screen.ElementAction;
import at.ixdavan.bauinf.db.screen.ScreenProperties;
import at.ixdavan.bauinf.db.util.IdCollector;
import at.ixdavan.bauinf.db.util.IdLoader;
import at.ixdavan.bauinf.db.util.RecordDeleter;
import at.ixdavan.bauinf.db.util.RecordSaver;
import at.ixdavan.bauinf.db.util.ResultSetReader;
import at.ixdavan.bauinf.db.util.SelectQuery;
import at.ixdavan.bauinf.db.util.Table;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import at.ixdavan.bauinf.db.util.Column;

public class PoiCategory extends DatabaseObject implements Ranked {
    private static final Logger logger = Logger.getLogger(PoiCategory.class);

    public static final Table table = new Table("poi_category", "poi_category_id_seq", PoiCategory.Column.values(), PoiCategory.Column.ID, PoiCategory.Column.PARENT_ID);

    /**
     * Id-to-instance cache filled by loadByIds and save(), and emptied per entry by a successful
     * delete.
     */
    private final static Map<Integer, PoiCategory> instances = CadmsDB.createCache();

    // member fields
    private Integer id;
    private String label = null;
    private String description = null;
    /**
     * parentId is the stored reference, while parent is the lazily loaded object; either one being
     * set means the category is not a root.
     */
    private Integer parentId = null;
    /**
     * Null means not loaded yet; loadChildren replaces it with a list on first access.
     */
    private List<PoiCategory> children = null;
    private PoiCategory parent = null;
    private int orderRank;

    // internal constructor
    private PoiCategory(Integer id, String label, String description, Integer parentId, int orderRank) {
        this.id = id;
        this.label = label;
        this.description = description;
        this.parentId = parentId;
        this.orderRank = orderRank;
    }

    public PoiCategory(String label, String description) {
        this(label, description, DEFAULT_RANK);
    }

    public PoiCategory(String label, String description, int orderRank) {
        this(null, label, description, null, orderRank);
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public Table getTable() {
        return table;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public int getRank() {
        return orderRank;
    }

    public void setOrderRank(int orderRank) {
        this.orderRank = orderRank;
    }

    // children

    public List<PoiCategory> getChildren() {
        loadChildren();
        return children;
    }

    public void addChild(PoiCategory p) {
        // Goes through addChildren so the single child is also re-sorted into rank order.
        addChildren(Arrays.asList(p));
    }

    public void addChildren(Collection<PoiCategory> categories) {
        loadChildren();
        for (PoiCategory p: categories) {
            // setParent also detaches the child from its previous parent's list, so a category
            // sits in at most one list among these instances.
            p.setParent(this);
            children.add(p);
        }
        // The list is re-sorted after each addition, so a new child with rank 1 lands before an
        // existing child with rank 5.
        Collections.sort(children, Ranked.ASCENDING);
    }

    public void removeChildren() {
        loadChildren();
        // Iterates over a copy because removeChild shrinks the live children list.
        for (PoiCategory p: new ArrayList<>(getChildren())) {
            removeChild(p);
        }
    }

    public boolean removeChild(PoiCategory child) {
        loadChildren();
        boolean removed = unlinkChild(child);
        // The parent is cleared only if the child still points here; a child already moved
        // elsewhere keeps its new parent.
        if (child.getParent() == this)
            child.setParent(null);
        return removed;
    }

    // internal helper
    private boolean unlinkChild(PoiCategory child) {
        loadChildren();
        return children.remove(child);
    }

    private void loadChildren() {
        if (children == null) {
            // An unsaved category has no rows referencing it, so it starts with an empty list
            // rather than querying.
            if (id != null) {
                children = findByIds(findChildIds(id));
                Collections.sort(children, Ranked.ASCENDING);
            } else
                children = new ArrayList<>();
        }
    }

    // parent

    private void loadParent() {
        if (parent == null && parentId != null)
            parent = findById(parentId);
    }

    // associated objects
    public ScreenProperties getScreenProperties() {
        // All categories in one tree share the screen properties of their root.
        return ScreenProperties.findByCategory(getRoot());
    }

    // tree / screen properties

    // get top parent
    public PoiCategory getRoot() {
        PoiCategory ret = this;
        // Both fields are checked, because an unsaved parent has no id and a loaded child may not
        // have fetched its parent object yet.
        while (ret.parentId != null || ret.parent != null)
            ret = ret.getParent();
        return ret;
    }

    public PoiCategory getParent() {
        loadParent();
        return parent;
    }

    public void setParent(PoiCategory parent) {
        // The old parent is loaded first so this category can be removed from its child list. The
        // new parent's list is not touched here; only addChildren puts the category into it.
        // parentId follows the new parent's id and is null while that parent is unsaved.
        PoiCategory origParent = getParent();
        if (origParent != null && origParent != parent) {
            origParent.unlinkChild(this);
        }
        this.parent = parent;
        this.parentId = (parent == null) ? null : parent.getId();
    }

    public synchronized boolean isRemovable() {
        // Removable means no children, and either unsaved or not used by any POI.
        return getChildren().isEmpty() && (id == null || POI.findByCategory(this).isEmpty());
    }

    /**
     * Unlike isRemovable, children are allowed as long as no category in the subtree is used by a
     * POI. The check stops at the first failing child.
     */
    public synchronized boolean isSubtreeRemovable() {
        boolean removable = (id == null || POI.findByCategory(this).isEmpty());
        if (removable) {
            for (PoiCategory child: getChildren()) {
                if (!child.isSubtreeRemovable()) {
                    removable = false;
                    break;
                }
            }
        }
        return removable;
    }

    @Override
    public synchronized boolean delete() {
        return deleteCascade(false);
    }

    private synchronized boolean deleteCascade(boolean assumeRemovable) {
        // The cascade variant checks the whole subtree, while plain delete also requires that
        // there are no children.
        if (assumeRemovable ? !isSubtreeRemovable() : !isRemovable()) {
            String msg = "this instance cannot be deleted " + ( assumeRemovable
                    ? "(used by POI or at least one child is used by POI(s))"
                    : "(used by POI or has children)"
                    );
            throw new IllegalStateException(msg);
        }
        boolean elementsDeleted = (id == null);
        if (!elementsDeleted) {
            // Element actions tied to this category are deleted before the row that they depend
            // on.
            Collection<ElementAction> actions = ElementAction.getByCategory(this);
            elementsDeleted = ElementAction.deleteAll(actions, true);
        }
        boolean childrenDeleted = true;
        if (assumeRemovable) {
            // Children are deleted before this row, so no remaining row still points to it as
            // parent.
            for (PoiCategory child: getChildren()) {
                boolean ok = child.deleteCascade(true);
                childrenDeleted = childrenDeleted && ok;
            }
        }
        if (getParent() != null) {
            PoiCategory parent = getParent();
            // Detaches from the loaded parent's list so the tree in memory does not keep a deleted
            // child.
            parent.removeChild(this);
        }
        boolean ok = RecordDeleter.deleteItem(this);
        // The cache entry and id are cleared only after a successful delete, leaving a failed
        // delete retryable.
        if (ok) {
            instances.remove(id);
            id = null;
        }
        // Partial failures still report false: for example, a deleted row with one failed child
        // returns false.
        return elementsDeleted && childrenDeleted && ok;
    }

    // save
    public synchronized boolean saveTree(boolean saveChildren) {
        return saveNode(saveChildren, false);
    }

    @Override
    public synchronized boolean save() {
        return saveNode(false, false);
    }

    private synchronized boolean saveNode(boolean saveChildren, boolean assumeSaved) {
        boolean ok = true;
        PoiCategory parent = getParent();
        // Ancestors are saved first, recursively up to the root, so the parent has an id when
        // PARENT_ID is written. Children saved during a tree pass set assumeSaved, because their
        // parent was saved just before.
        if (!assumeSaved && parent != null) {
            parent.saveNode(false, false);
        }

        RecordSaver saver = new RecordSaver(this);

        saver.setValue(PoiCategory.Column.LABEL, label);
        saver.setValue(PoiCategory.Column.DESCRIPTION, description);
        saver.setValue(PoiCategory.Column.PARENT_ID, parent);
        saver.setValue(PoiCategory.Column.ORDER_RANK, orderRank);

        // The saver returns the row id for new and existing records alike; the id is kept here and
        // the instance is cached under it.
        id = saver.saveWithColumns(PoiCategory.Column.PARENT_ID);
        assert id != null;

        instances.put(id, this);

        // Children are saved depth-first with saveChildren still true, so saveTree(true) saves the
        // whole subtree. The return value reflects only these child saves.
        if (saveChildren) {
            ok = true;
            for (PoiCategory child : getChildren()) {
                boolean childOk = child.saveNode(saveChildren, true);
                ok = ok && childOk;
            }
        }

        return ok;
    }

    @Override
    public String toString() {
        // For example, label "Roads", id 4 and rank 2 give "Roads id=4 orderRank=2". An empty or
        // null label drops the label part and gives "id=4 orderRank=2".
        return ((label != null && !label.isEmpty()) ? label + " " : "") + "id=" + id + " orderRank=" + orderRank;
    }

    // static getters
    /** returns the POI category with id 0
     *
     * @return the category with id 0, or null if there is none
     */
    @Deprecated
    public synchronized static PoiCategory getDefaultRoot() {
        return findById(0);
    }

    public synchronized static PoiCategory findById(Integer poiCatId) {
        PoiCategory ret = instances.get(poiCatId);
        // A null id never reaches the database; an id with no row yields null.
        if (ret == null && poiCatId != null) {
            List<PoiCategory> list = loadByIds(poiCatId);
            ret = list.isEmpty() ? null : list.get(0);
        }
        return ret;
    }

    public synchronized static List<PoiCategory> findLinkedOoiCategories(PoiCategory rootCat) {
        if (rootCat.getId() == null)
            throw new IllegalArgumentException("ancestor topology category must have non-null ID");
        List<PoiCategory> ret = new ArrayList<>();
        // The recursive part collects the given category and all its descendants through
        // parent_id. The outer query then returns the ooi_category_id of every screen element
        // placed on any of them. The root id is appended into the SQL text, which is why it must
        // be non-null.
        StringBuilder buffy = new StringBuilder("WITH RECURSIVE RECURSIVE_CAT(cat_id) AS")
                .append(" (SELECT id FROM poi_category WHERE id=")
                .append(rootCat.getId())
                .append(" UNION ALL SELECT poi_category.id FROM RECURSIVE_CAT INNER JOIN poi_category ON RECURSIVE_CAT.cat_id = poi_category.parent_id)")
                .append(" SELECT sc.ooi_category_id AS id FROM RECURSIVE_CAT, screen_element sc, element_placement ep")
                .append(" WHERE cat_id = ep.topology_category_id AND ep.screen_element_id = sc.id AND sc.ooi_category_id IS NOT NULL");
        IdCollector collector = new IdCollector("id");
        if (SelectQuery.executeSelect(buffy.toString(), collector)) {
            List<Integer> ids = collector.getIds();
            if (ids.size() > 0)
                ret = findByIds(ids);
        } else {
            logger.error("could not get OOI categories linked to topology category hierarchy: '" + buffy + "'");
        }
        return ret;
    }

    /**
     * Cached categories come first in input order, and the rest follow in the order the database
     * returns them. The result may therefore differ from the order of ids. Ids without a row are
     * silently left out.
     */
    public synchronized static List<PoiCategory> findByIds(List<Integer> ids) {
        List<PoiCategory> ret = new ArrayList<>(ids.size());
        List<Integer> remainingIds = new ArrayList<>();
        for (Integer id: ids) {
            PoiCategory p = instances.get(id);
            if (p != null) {
                ret.add(p);
            }
            else {
                remainingIds.add(id);
            }
        }
        if (remainingIds.size() > 0) {
            ret.addAll(loadByIds(remainingIds.toArray(new Integer[remainingIds.size()])));
        }
        return ret;
    }

    public synchronized static List<PoiCategory> findAll() {
        return findByIds(IdLoader.loadIds(table));
    }

    public synchronized static List<PoiCategory> findRoots() {
        List<PoiCategory> ret = new ArrayList<>();
        PreparedStatement sTMT = null;
        ResultSet rESULT = null;
        try {
            sTMT = CadmsDB.getInstance().prepare("SELECT id FROM poi_category WHERE parent_id IS NULL");
            rESULT = sTMT.executeQuery();
            while (rESULT.next()) {
                // Going through findById reuses cached instances rather than building duplicates.
                ret.add(findById(rESULT.getInt("id"))); // cache'ed
            }
        }
        catch (SQLException sqle) {
            logger.error("could not get root-categories", sqle);
            throw new SqlLoadingException(sqle);
        }
        finally {
            CadmsDB.getInstance().closeQuietly(rESULT, sTMT);
        }
        return ret;
    }

    private synchronized static List<PoiCategory> loadByIds(Integer... ids) {
        List<PoiCategory> ret = new ArrayList<>();
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            StringBuilder query = new StringBuilder("SELECT id, label, description, parent_id, order_rank FROM poi_category ");
            // With no ids, the WHERE clause is omitted and every category row is loaded.
            if (ids != null && ids.length > 0) {
                query.append(" WHERE id ");
                query.append(DatabaseObject.idInClause(ids));
            }
            pstmt = CadmsDB.getInstance().prepare(query.toString());
                rs = pstmt.executeQuery();
                ResultSetReader reader = new ResultSetReader(rs);
                while (reader.next()) {
                    Integer catId = reader.getInteger("id");
                    String label = reader.getString("label");
                    String desc = reader.getString("description");
                    Integer parentId = reader.getInteger("parent_id");
                    int rank = reader.getInteger("order_rank");
                    PoiCategory c = new PoiCategory(catId, label, desc, parentId, rank);
                    ret.add(c);
                    // Each loaded row replaces any cache entry under its id, so callers pass only
                    // ids that are not cached.
                    instances.put(catId, c);
                }
        }
        catch (SQLException sqle) {
            logger.error("could not load PoiCategory instance(s)", sqle);
            throw new SqlLoadingException(sqle);
        }
        finally {
            CadmsDB.getInstance().closeQuietly(rs, pstmt);
        }
        return ret;
    }

    private synchronized static List<Integer> findChildIds(Integer parentId) {
        List<Integer> ret = new ArrayList<>();

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            pstmt = CadmsDB.getInstance().prepare("SELECT id FROM poi_category WHERE parent_id = ?");
            pstmt.setInt(1, parentId);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                ret.add(rs.getInt("id"));
            }
        }
        catch (SQLException sqle) {
            logger.error("could not get children of PoiCategory parent with id=" + parentId, sqle);
            throw new SqlLoadingException(sqle);
        }
        finally {
            CadmsDB.getInstance().closeQuietly(rs, pstmt);
        }
        return ret;
    }

	enum Column implements at.ixdavan.bauinf.db.util.Column {
	        /**
	         * None of the columns carries a reference target, so getTable returns null for
	         * PARENT_ID as well.
	         */
	        ID(Column.Type.INTEGER, null),
	        LABEL(Column.Type.VARCHAR, null),
	        DESCRIPTION(Column.Type.VARCHAR, null),
	        PARENT_ID(Column.Type.ITEM_REF, null),
	        ORDER_RANK(Column.Type.INTEGER, null);

	        private final Column.Type type;
	        private final Table referenceTarget;

	        Column(Column.Type type, Table referenceTarget) {
	            this.type = type;
	            this.referenceTarget = referenceTarget;
	        }

	        @Override
	        public Column.Type getType() {
	            return type;
	        }

	        @Override
	        public Table getTable() {
	            return referenceTarget;
	        }

	    }
}
