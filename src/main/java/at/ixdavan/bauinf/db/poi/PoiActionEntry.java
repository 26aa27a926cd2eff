/*
 * Maps rows of poi_action_timetable, each tying a POI to an action type with start and end dates,
 * to objects held in a per-ID cache. Unlike the lazily resolving relation class, loadById resolves
 * the POI and type at once through their own findById methods. findByPoi collects row IDs and
 * passes each through findById, so cached instances are reused. save writes all four values on
 * each call and re-caches the entry under the ID it gets back; delete removes the row and the
 * cache entry, leaving the object unsaved.
 */
package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.POI;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.util.RecordDeleter;
import at.ixdavan.bauinf.db.util.RecordSaver;
import at.ixdavan.bauinf.db.util.Table;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class PoiActionEntry extends DatabaseObject implements PoiRelatedItem {
    private static final Logger logger = Logger.getLogger(PoiActionEntry.class);
    public final static Table table = new Table("poi_action_timetable", "poi_action_timetable_id_seq",
        PoiActionEntry.Column.values(), PoiActionEntry.Column.ID);
    /**
     * Identity cache keyed by row ID, shared by findById and save.
     */
    private static final Map<Integer, PoiActionEntry> instances = CadmsDB.createCache();

    private POI poi = null;
    private PoiActionType type = null;
    private Date start = null, end = null;
    private Integer id;

    /**
     * Full constructor used by loadById; the public one passes a null ID for a new entry.
     */
    private PoiActionEntry(Integer id, POI poi, PoiActionType type, Date start, Date end) {
        this.id = id;
        this.poi = poi;
        this.type = type;
        this.start = start;
        this.end = end;
    }

    public PoiActionEntry(POI poi, PoiActionType type, Date start, Date end) {
        this(null, poi, type, start, end);
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public Table getTable() {
        return table;
    }

    @Override
    public void setPoi(POI poi) {
        // The assignment happens only if checkSamePoi returns normally.
        PoiRelatedItem.ImmutablePoiException.checkSamePoi(poi, this);
        this.poi = poi;
    }

    @Override
    public POI getPoi() {
        return poi;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Date getStart() {
        return start;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public Date getEnd() {
        return end;
    }

    public void setType(PoiActionType type) {
        this.type = type;
    }

    public PoiActionType getType() {
        return type;
    }

    public static synchronized List<PoiActionEntry> findByPoi(POI poi) {
        ResultSet r = null;
        List<PoiActionEntry> items = new ArrayList<PoiActionEntry>();
        PreparedStatement statement = null;
        try {
            statement = CadmsDB.getInstance().prepare("SELECT id FROM poi_action_timetable WHERE poi_id = ?");
            // The POI must already have an ID, since it is unboxed into an int parameter here.
            statement.setInt(1, poi.getId());
            r = statement.executeQuery();
            while(r.next()) {
                final int id = r.getInt("id");
                // No ORDER BY is given, so entries come in whatever order the database returns;
                // each passes through findById to reuse cached instances.
                items.add(findById(id));
            }
        } catch(SQLException ex) {
            logger.error("could not get PoiActionEntry instances for POI with id=" + poi.getId(), ex);
            throw new SqlLoadingException(ex);
        } finally {
            CadmsDB.getInstance().closeQuietly(r, statement);
        }
        return items;
    }

    public static synchronized PoiActionEntry findById(int id) {
        PoiActionEntry item = instances.get(id);
        if(item == null)
            item = loadById(id);
        return item;
    }

    private static synchronized PoiActionEntry loadById(int id) {
        PoiActionEntry item = null;
        PreparedStatement statement = null;
        ResultSet r = null;
        try {
            statement = CadmsDB.getInstance().
                prepare("SELECT poi_id, action_id, start, end FROM poi_action_timetable WHERE id = ?");
            statement.setInt(1, id);

            r = statement.executeQuery();
            if(r.next()) {
                // Referenced POI and action type are loaded eagerly, each through its own cache.
                POI poi = POI.findById(r.getInt("poi_id"));
                PoiActionType type = PoiActionType.findById(r.getInt("action_id"));
                Date start = CadmsDB.toDate(r.getTimestamp("start"));
                Date end = CadmsDB.toDate(r.getTimestamp("end"));
                item = new PoiActionEntry(id, poi, type, start, end);
                // Cached at once so the next findById for this ID needs no query.
                instances.put(item.getId(), item);
            }
        } catch(SQLException ex) {
            logger.error("could not load PoiActionEntry instances id=" + id, ex);
            throw new SqlLoadingException(ex);
        } finally {
            CadmsDB.getInstance().closeQuietly(r, statement);
        }
        return item;
    }

    @Override
    public synchronized boolean save() {
        // There is no early return for an existing ID, unlike PlacementPathPointRelation.save;
        // every call runs the saver with all four values.
        RecordSaver saver = new RecordSaver(this);
        saver.setValue(PoiActionEntry.Column.POI_ID, poi);
        saver.setValue(PoiActionEntry.Column.ACTION_ID, type);
        saver.setValue(PoiActionEntry.Column.START, CadmsDB.toTimestamp(start));
        saver.setValue(PoiActionEntry.Column.END, CadmsDB.toTimestamp(end));
        // The returned value replaces id and becomes the cache key.
        id = saver.saveWithColumns(PoiActionEntry.Column.POI_ID, PoiActionEntry.Column.ACTION_ID);
        instances.put(id, this);
        // Returns true whenever the saver returns; failures can only surface as exceptions.
        return true;
    }

    @Override
    public synchronized boolean delete() {
        // An unsaved entry returns false; once an ID exists the result is true regardless of what
        // deleteItem returns.
        boolean ok = false;
        if(id != null) {
            RecordDeleter.deleteItem(this);
            instances.remove(id);
            id = null;
            ok = true;
        }
        return ok;
    }

    /**
     * Columns of the table; values() gives the column layout used for INSERT.
     */
    public static enum Column implements at.ixdavan.bauinf.db.util.Column {
        ID(Type.INTEGER),
        POI_ID(Type.ITEM_REF),
        ACTION_ID(Type.ITEM_REF),
        START(Type.TIMESTAMP),
        END(Type.TIMESTAMP);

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
