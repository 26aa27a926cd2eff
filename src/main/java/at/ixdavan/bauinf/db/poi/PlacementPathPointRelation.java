/*
 * Maps rows of element_placement_path_points_intersect, each linking an element placement to a
 * path point, to objects held in a per-ID cache. A relation is either built from two live objects,
 * unsaved and with no ID, or loaded from a row holding only the two foreign IDs, which
 * getPlacement and getPoint resolve on first call. Every finder passes row IDs through findById,
 * which checks the cache before querying, so a cached row always yields the same shared instance.
 * save inserts only while no ID exists and then caches the instance; delete removes the row and
 * drops it from the cache.
 */
package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.Path;
import at.ixdavan.bauinf.db.PathPoint;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.util.IdQuery;
import at.ixdavan.bauinf.db.util.RecordDeleter;
import at.ixdavan.bauinf.db.util.RecordSaver;
import at.ixdavan.bauinf.db.util.Table;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Represents a Placement on a PathPoint.
 */
public class PlacementPathPointRelation extends DatabaseObject implements Ranked {
    private static final Logger logger = Logger.getLogger(PlacementPathPointRelation.class);
    /**
     * Table descriptor naming the table, its ID sequence, the column layout from Column.values()
     * and the key column; getTable hands it to IdQuery, RecordSaver and RecordDeleter.
     */
    public static final Table table = new Table("element_placement_path_points_intersect", "element_placement_path_points_intersect_id_seq",
            PlacementPathPointRelation.Column.values(), PlacementPathPointRelation.Column.ID);

    /**
     * Identity cache keyed by row ID; loadById and save put entries in, delete takes them out.
     */
    private static final Map<Integer, PlacementPathPointRelation> instances = CadmsDB.createCache();

    /**
     * Either these objects or the ID fields below are filled, depending on the constructor; setIds
     * fills the IDs after an insert.
     */
    private ElementPlacement placement;
    private PathPoint point;
    private Integer id, placementId, pointId;

    /**
     * Creates an unsaved relation: id stays null until save, and the getters return these objects
     * directly.
     */
    public PlacementPathPointRelation(ElementPlacement placement, PathPoint point) {
        this.placement = placement;
        this.point = point;
    }

    /**
     * Used only by loadById; the placement and point objects are resolved lazily from these IDs.
     */
    private PlacementPathPointRelation(Integer id, Integer placementId, Integer pointId) {
        this.id = id;
        this.placementId = placementId;
        this.pointId = pointId;
    }

    @Override public Table getTable() { return table; }
    @Override public Integer getId() { return id; }

    @Override
    public int getRank() {
        // Rank comes from the path point, so a point must be set or resolvable from pointId.
        return this.getPoint().getRank();
    }

    public void setPlacement(ElementPlacement placement) {
        // Goes through getPlacement so a loaded relation whose placement is not yet resolved still
        // counts as attached; reassigning an equal placement passes, any other value, including
        // null, throws.
        final ElementPlacement current = this.getPlacement();
        if(current != null && !current.equals(placement))
            throw new RuntimeException("Changing the ElementPlacement is not allowed.");
        this.placement = placement;
    }

    public ElementPlacement getPlacement() {
        if(placement == null && placementId != null)
            placement = ElementPlacement.findById(placementId);
        return placement;
    }

    public PathPoint getPoint() {
        if(point == null && pointId != null)
            point = PathPoint.findById(pointId);
        return point;
    }

    public static synchronized PlacementPathPointRelation findById(int id) {
        // On a miss loadById returns null when no row exists and caches nothing, so a missing ID
        // queries the database on every call.
        PlacementPathPointRelation item = instances.get(id);
        if(item == null)
            item = loadById(id);
        return item;
    }

    private static synchronized PlacementPathPointRelation loadById(int id) {
        PlacementPathPointRelation item = null;
        PreparedStatement statement = null;
        ResultSet r = null;
        try {
            // Only the two foreign keys are read; the objects they name are loaded lazily by the
            // getters.
            statement = CadmsDB.getInstance().prepare("SELECT element_placement_id, path_point_id FROM element_placement_path_points_intersect WHERE id = ?");
            statement.setInt(1, id);
            r = statement.executeQuery();
            if(r.next()) {
                final int placementId = r.getInt("element_placement_id");
                final int pointId = r.getInt("path_point_id");
                item = new PlacementPathPointRelation(id, placementId, pointId);
                // Caching before returning makes the next findById for this ID a cache hit.
                instances.put(item.getId(), item);
            }
        } catch(SQLException ex) {
            logger.error("could not load PlacementPathPointRelation instance id=" + id, ex);
            // SQL failures are logged and rethrown unchecked; the finally block still closes the
            // result set and statement.
            throw new SqlLoadingException(ex);
        } finally {
            CadmsDB.getInstance().closeQuietly(r, statement);
        }

        return item;
    }

    /**
     * Searches in the Database if the two objects are already in a relationship.
     *
     * @param placement Placement, must have a definite ID.
     * @param point PathPoint, must have a definite ID.
     * @return an already existing PlacementPathPointRelation object, or null if nothing was found.
     */
    public static synchronized PlacementPathPointRelation findByPlacementAndPoint(ElementPlacement placement, PathPoint point) {
        hasId(placement, true);
        hasId(point, true);
        PlacementPathPointRelation relation = null;
        // Matches rows carrying both foreign keys; the assert expects each pair at most once, and
        // with assertions off the first ID found is used.
        final List<Integer> ids = IdQuery.findIds(table,
                PlacementPathPointRelation.Column.ELEMENT_PLACEMENT_ID, placement,
                PlacementPathPointRelation.Column.PATH_POINT_ID, point
        );
        assert ids.size() <= 1;
        if(ids.size() > 0) {
            final int id = ids.get(0);
            relation = findById(id);
        }
        return relation;
    }

    public static synchronized List<PlacementPathPointRelation> findByPlacement(ElementPlacement placement) {
        hasId(placement, true);
        List<PlacementPathPointRelation> items = new ArrayList<PlacementPathPointRelation>();
        for(int id : IdQuery.findIds(table, PlacementPathPointRelation.Column.ELEMENT_PLACEMENT_ID, placement)) {
            items.add(findById(id));
        }
        // Ordering relies on getRank, which resolves each relation's point here.
        Collections.sort(items, Ranked.ASCENDING);
        return items;
    }

    public static synchronized List<PlacementPathPointRelation> findByPoint(PathPoint point) {
        hasId(point, true);
        List<PlacementPathPointRelation> items = new ArrayList<PlacementPathPointRelation>();
        for(int id : IdQuery.findIds(table, PlacementPathPointRelation.Column.PATH_POINT_ID, point)) {
            items.add(findById(id));
        }
        // Returned in query order, unsorted, unlike findByPlacement.
        return items;
    }

    public static synchronized List<PlacementPathPointRelation> findByPath(Path path) {
        ResultSet r = null;
        final List<PlacementPathPointRelation> items = new ArrayList<PlacementPathPointRelation>();
        PreparedStatement statement = null;
        try {
            // The join keeps relations whose point belongs to the path and sorts by point rank in
            // SQL, so no in-memory sort is needed.
            final String sql = "SELECT epppi.id FROM element_placement_path_points_intersect epppi, path_points pp " +
                    " WHERE epppi.path_point_id = pp.id AND pp.path_id = ? ORDER BY pp.rank ASC";
            statement = CadmsDB.getInstance().prepare(sql);
            statement.setInt(1, path.getId());
            r = statement.executeQuery();
            while(r.next()) {
                final int id = r.getInt("id");
                items.add(findById(id));
            }
        } catch(SQLException ex) {
            logger.error("could not load PlacementPathPointRelation instances for Path with id=" + path.getId(), ex);
            throw new SqlLoadingException(ex);
        } finally {
            CadmsDB.getInstance().closeQuietly(r, statement);
        }

        return items;
    }

    @Override
    public synchronized boolean save() {
        // An existing ID means the row is already stored: nothing is updated and true is returned.
        boolean ok = (id != null);

        if(!ok) {
            final ElementPlacement placement = this.getPlacement();
            final PathPoint point = this.getPoint();
            // Only the placement is checked here; the point is passed to the saver as it is.
            if(placement == null || placement.getId() == null) {
                throw new IllegalStateException("placement must be set and have non-null ID: " + placement);
            }
            RecordSaver saver = new RecordSaver(this);
            saver.setValue(PlacementPathPointRelation.Column.ELEMENT_PLACEMENT_ID, placement);
            saver.setValue(PlacementPathPointRelation.Column.PATH_POINT_ID, point);
            final int newId = saver.saveWithColumns(PlacementPathPointRelation.Column.ELEMENT_PLACEMENT_ID);
            // Copying the IDs makes the saved instance look like one built by loadById.
            setIds(newId, placement, point);

            // Caching after the insert makes findById return this same object.
            instances.put(getId(), this);
            ok = true;
        }
        return ok;
    }

    private void setIds(Integer id, ElementPlacement placement, PathPoint point) {
        this.id = id;
        this.placementId = placement.getId();
        this.pointId = point.getId();
    }

    @Override
    public boolean delete() {
        // An unsaved relation returns true without touching the database; otherwise the instance
        // is uncached and made unsaved whatever deleteItem returns, so a later save inserts a new
        // row.
        boolean ok = (id == null);
        if(!ok) {
            ok = RecordDeleter.deleteItem(this);
            instances.remove(id);
            id = null;
        }
        return ok;
    }

    /**
     * Columns of the table; values() gives the column layout used for INSERT.
     */
    public static enum Column implements at.ixdavan.bauinf.db.util.Column {
        /**
         * Declaration order is the column layout that Column.values() gives the table descriptor.
         */
        ID(Type.INTEGER),
        ELEMENT_PLACEMENT_ID(Type.ITEM_REF),
        PATH_POINT_ID(Type.ITEM_REF);

        private final Type type;

        private Column(final Type type) {
            this.type = type;
        }

        @Override
        public Type getType() {
            return type;
        }

        @Override
        public Table getTable() {
            return null;
        }
    }
}
