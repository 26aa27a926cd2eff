/*
 * Links one POI to one AdditionalInfo as a row of poi_additional_info_intersect, keeping each
 * loaded link in a shared static cache keyed by row id. Links are built either from objects, which
 * are not yet saved, or from ids read from the database, in which case the POI and info are
 * fetched lazily on first access. The finders collect matching row ids and pass each through
 * getById, so a row that is already cached is reused. save() first saves the info, then reuses an
 * existing row for the same POI/info pair or inserts a new one. delete() drops the row and evicts
 * it from the cache.
 */
package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.POI;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.util.IdQuery;
import at.ixdavan.bauinf.db.util.RecordDeleter;
import at.ixdavan.bauinf.db.util.RecordSaver;
import at.ixdavan.bauinf.db.util.Table;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class PoiAdditionalInfo extends DatabaseObject implements PoiRelatedItem {
    private static final Logger logger = Logger.getLogger(PoiAdditionalInfo.class);

    /**
     * Table metadata shared with RecordSaver and RecordDeleter: table name, id sequence, column
     * layout, and ID as key column.
     */
    public static final Table table = new Table("poi_additional_info_intersect", "poi_additional_info_intersect_id_seq", PoiAdditionalInfo.Column.values(), PoiAdditionalInfo.Column.ID);

    /**
     * Cache of every link loaded or inserted here; a row id maps to one shared instance, so
     * callers of getById see the same object.
     */
    private final static Map<Integer, PoiAdditionalInfo> instances = CadmsDB.createCache();

    private Integer recordId;
    private POI poi;
    private AdditionalInfo additionalInfo;
    private Integer poiId;
    private Integer additionalInfoId;

    /**
     * Creates an unsaved link; recordId stays null until save() assigns it.
     */
    public PoiAdditionalInfo(POI poi, AdditionalInfo additionalInfo) {
        this.poi = poi;
        this.additionalInfo = additionalInfo;
    }

    /**
     * Used only by loadById; the referenced objects are left null and resolved from the ids on
     * demand.
     */
    private PoiAdditionalInfo(Integer id, Integer poiId, Integer additionalInfoId) {
        this.recordId = id;
        this.poiId = poiId;
        this.additionalInfoId = additionalInfoId;
    }

    @Override
    public Table getTable() {
        return table;
    }

    @Override
    public Integer getId() {
        return recordId;
    }

    @Override
    public void setPoi(POI poi) {
        // The POI check runs before the field is assigned, so a link cannot be moved to a
        // different POI.
        PoiRelatedItem.ImmutablePoiException.checkSamePoi(poi, this);
        this.poi = poi;
    }

    @Override
    public POI getPoi() {
        // Lazy resolution happens only once; after that the cached POI object is returned even if
        // poiId changes.
        if (poi == null && poiId != null)
            poi = POI.findById(poiId);
        return poi;
    }

    public AdditionalInfo getAdditionalInfo() {
        if (additionalInfo == null && additionalInfoId != null)
            additionalInfo = AdditionalInfo.findById(additionalInfoId);
        return additionalInfo;
    }

    /**
     * With ofAll false, or with a single info, the result is every link row whose info is among
     * the given ones. With ofAll true and, for example, infos 3 and 5, one subquery per info
     * restricts the rows to POIs linked to both 3 and 5. Only then is the additional_info_id
     * clause appended. An empty or null array throws NullPointerException before any query. On
     * SQLException the error is logged and the rows collected so far are returned.
     */
    public synchronized static List<PoiAdditionalInfo> findByAdditionalInfos(boolean ofAll, AdditionalInfo... additionalInfos) {
        if (additionalInfos == null || additionalInfos.length <= 0)
            throw new NullPointerException("at least one AdditionalInfo instance must be passed as criteria");
            
        List<PoiAdditionalInfo> ret = new ArrayList<>();
        
        // vars for SQL statements and ResultSet
        PreparedStatement pREP = null;
        ResultSet rESULT = null;
        
        // construct query
        StringBuilder query = new StringBuilder(additionalInfos.length * 100);
        // Info ids are appended directly into the SQL text, so every info must already have an id.
        query.append("SELECT id FROM poi_additional_info_intersect WHERE ");
        if (ofAll && additionalInfos.length > 1)
            for (int i = 0; i < additionalInfos.length; i++) {
                query.append(" poi_id IN (SELECT poi_id FROM poi_additional_info_intersect WHERE additional_info_id = ");
                query.append(additionalInfos[i].getId().toString());
                query.append(") AND ");
            }
        query.append(" additional_info_id " + toInClause(additionalInfos));
        
        // run query
        try {
            pREP = CadmsDB.getInstance().prepare(query.toString());
            rESULT = pREP.executeQuery();
            while (rESULT.next()) {
                ret.add(getById(rESULT.getInt("id")));
            }
        }
        catch (SQLException sQLE) {
            logger.error("could not select PoiAdditionalInfo instance with query: " + query, sQLE);
        }
        finally {
            CadmsDB.getInstance().closeQuietly(rESULT, pREP);
        }
        
        return ret;
    }

    /**
     * Returns the cached instance, or loads it; null when no row has this id.
     */
    public synchronized static PoiAdditionalInfo getById(int poiAddiiId) {
        PoiAdditionalInfo ret = instances.get(poiAddiiId);
        if (ret == null)
            ret = loadById(poiAddiiId);
        return ret;
    }

    private synchronized static PoiAdditionalInfo loadById(int poiAddiiId) {
        PoiAdditionalInfo ret = null;
        Statement sTMT = null;
        ResultSet rESULT = null;
        try {
            sTMT = CadmsDB.getInstance().prepare("SELECT poi_id, additional_info_id FROM poi_additional_info_intersect WHERE id = ?");
            ((PreparedStatement) sTMT).setInt(1, poiAddiiId);
            rESULT = ((PreparedStatement) sTMT).executeQuery();
            if (rESULT.next()) {
                int poId = rESULT.getInt("poi_id");
                int addiiId = rESULT.getInt("additional_info_id");
                ret = new PoiAdditionalInfo(poiAddiiId, poId, addiiId);
                // The load registers the instance, so later getById calls skip the database.
                instances.put(ret.getId(), ret);
            }
        }
        catch (SQLException sQLE) {
            logger.error("could not load PoiAdditionalInfo instance id=" + poiAddiiId, sQLE);
            // A load failure is rethrown unchecked after logging, unlike findByAdditionalInfos,
            // which swallows it.
            throw new SqlLoadingException(sQLE);
        }
        finally {
            CadmsDB.getInstance().closeQuietly(rESULT, sTMT);
        }
        return ret;
    }

    public synchronized static List<PoiAdditionalInfo> findByPoi(POI p) {
        // Passing true makes hasId enforce that the POI is saved before its id is used as query
        // criterion.
        hasId(p, true);
        List<PoiAdditionalInfo> ret = new ArrayList<>();
        for (Integer id: IdQuery.findIds(table, PoiAdditionalInfo.Column.POI_ID, p)) {
            ret.add(getById(id));
        }
        return ret;
    }

    public synchronized static List<PoiAdditionalInfo> findByAdditionalInfo(AdditionalInfo info) {
        hasId(info, true);
        List<PoiAdditionalInfo> ret = new ArrayList<>();
        for (Integer id: IdQuery.findIds(table, PoiAdditionalInfo.Column.ADDITIONAL_INFO_ID, info)) {
            ret.add(getById(id));
        }
        return ret;
    }

    @Override
    public synchronized boolean save() {
        boolean ok = true;
        boolean pintersectSaved = (recordId != null);

        AdditionalInfo info = getAdditionalInfo();
        ok = ok && info.save();

        if (!pintersectSaved) {
            POI p = getPoi();
            // Returns null without querying when either side is still unsaved.
            Integer poiIntersectId = findId(p, info);
            if (poiIntersectId != null) {
                logger.warn("found equal element in database, use its ID (=" + poiIntersectId + ")");
                setFields(poiIntersectId, p, info);
                pintersectSaved = true;
            } else {
                RecordSaver saver = new RecordSaver(this);

                saver.setValue(PoiAdditionalInfo.Column.POI_ID, p);
                saver.setValue(PoiAdditionalInfo.Column.ADDITIONAL_INFO_ID, info);
                
                // POI_ID and ADDITIONAL_INFO_ID are passed as the columns holding references;
                // RecordSaver returns the row id.
                int id = saver.saveWithColumns(PoiAdditionalInfo.Column.POI_ID, PoiAdditionalInfo.Column.ADDITIONAL_INFO_ID);
                setFields(id, p, info);

                instances.put(getId(), this);
                pintersectSaved = true;
            }
        }
        ok = ok && pintersectSaved;
        return ok;
    }

    private void setFields(Integer poiAdditiiId, POI p, AdditionalInfo info) {
        this.recordId = poiAdditiiId;
        this.poiId = p.getId();
        this.additionalInfoId = info.getId();
    }

    private synchronized static Integer findId(POI p, AdditionalInfo info) {
        Integer ret = null;
        // Both ids are required, since an unsaved object cannot appear in the table.
        if (p.getId() != null && info.getId() != null) {
            PreparedStatement pREP = null;
            ResultSet rESULT = null;
            try {
                pREP = CadmsDB.getInstance().prepare("SELECT id FROM poi_additional_info_intersect WHERE poi_id = ? AND additional_info_id = ?");
                pREP.setInt(1, p.getId());
                pREP.setInt(2, info.getId());
                rESULT = pREP.executeQuery();
                if (rESULT.next()) {
                    ret = rESULT.getInt("id");
                }
            }
            catch (SQLException sqle) {
                // Passes the SQLException on unchecked; save does not declare it.
                throw sneakyThrow(sqle);
            }
            finally {
                CadmsDB.getInstance().closeQuietly(rESULT, pREP);
            }
        }
        return ret;
    }
    
    @Override
    public boolean delete() {
        // An unsaved link has no row, so deleting it counts as success.
        boolean ok = recordId == null;
        if (!ok) {
            ok = RecordDeleter.deleteItem(this);
            // The cache entry and id are cleared regardless of what deleteItem returned.
            instances.remove(recordId);
            recordId = null;
        }
        return ok;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Columns of the table; values() gives the column layout used for INSERT.
     */
    public static enum Column implements at.ixdavan.bauinf.db.util.Column {
        ID(Type.INTEGER),
        POI_ID(Type.ITEM_REF),
        ADDITIONAL_INFO_ID(Type.ITEM_REF);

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
            // No column of this enum names a referenced table here; null is returned for all of
            // them.
            return null;
        }
    }
}
