/*
 * Stores labelled entries of additional_info, each tied to an AddInfoFunction and holding a list
 * of TimetableAddInfo records. Lookups share an id cache: findById returns a cached entry or loads
 * label, description and function for the id, while findByFunction and findByPoi select matching
 * ids and resolve each through findById. The timetable list is loaded on first use, or starts
 * empty for an unsaved entry. save writes the entry first and then each timetable record; delete
 * removes the timetable records first and only then the entry itself.
 */
package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.util.RecordDeleter;
import at.ixdavan.bauinf.db.util.RecordSaver;
import at.ixdavan.bauinf.db.util.Table;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class AdditionalInfo extends DatabaseObject {

    public static final int LIMIT = 5000;
    private static final Logger logger = Logger.getLogger(AdditionalInfo.class);
    public static final Table table = new Table("additional_info", "additional_info_id_seq",
            at.ixdavan.bauinf.db.poi.AdditionalInfo.Column.values(), at.ixdavan.bauinf.db.poi.AdditionalInfo.Column.ID);
    private static final Map<Integer, AdditionalInfo> cache = CadmsDB.createCache();
    private Integer id;
    private String label = null;
    private String description = null;
    private AddInfoFunction function = null;
    /**
     * Null means not loaded yet; loadTimetableInfos fills it on first access, and loadById leaves
     * it null for that reason.
     */
    private List<TimetableAddInfo> timetableInfos = null;

    private AdditionalInfo(Integer id, String label, String description, AddInfoFunction function, List<TimetableAddInfo> timetableInfos) {
        this.id = id;
        this.label = label;
        this.description = description;
        this.function = function;
        this.timetableInfos = timetableInfos;
    }

    public AdditionalInfo(String label, AddInfoFunction function) {
        // A new entry has no id, no description and an empty timetable list, so nothing is read
        // from the database for it.
        this(null, label, null, function, new ArrayList<TimetableAddInfo>());
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public Table getTable() {
        return table;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setFunction(AddInfoFunction function) {
        this.function = function;
    }

    public AddInfoFunction getFunction() {
        return function;
    }

    public void addTimetableInfo(TimetableAddInfo additionalInfo) {
        // The stored list is loaded first, so the new record is appended to it instead of to a
        // null field.
        loadTimetableInfos();
        timetableInfos.add(additionalInfo);
    }

    public void setTimetableInfos(List<TimetableAddInfo> timetableInfos) {
        // The list is taken as given; null makes the next access load it again, or start empty if
        // the entry is unsaved.
        this.timetableInfos = timetableInfos;
    }

    public List<TimetableAddInfo> getTimetableInfos() {
        loadTimetableInfos();
        return timetableInfos;
    }

    public static synchronized AdditionalInfo findById(int id) {
        AdditionalInfo info = cache.get(id);
        // A miss reads the row. An id with no row gives null, which is not cached.
        return info == null ? loadById(id) : info;
    }

    private static synchronized AdditionalInfo loadById(int id) {

        String query = "SELECT label, description, function_id FROM additional_info WHERE id = ?";

        PreparedStatement statement = null;
        ResultSet result = null;

        try {
            AdditionalInfo info = null;
            statement = CadmsDB.getInstance().prepare(query);
            statement.setInt(1, id);
            result = statement.executeQuery();
            // Only the first row is used. The function is resolved through the AddInfoFunction
            // cache, and the timetable list stays null so it is loaded on demand.
            if (result.next()) {
                String label = result.getString("label");
                String description = result.getString("description");
                AddInfoFunction function = AddInfoFunction.findById(result.getInt("function_id"));
                info = new AdditionalInfo(id, label, description, function, null);
                cache.put(info.getId(), info);
            }

            return info;
        } catch (SQLException sqlE) {
            logger.error("could not load from additional_info item id=" + id, sqlE);
            throw new SqlLoadingException(sqlE);
        } finally {
            CadmsDB.getInstance().closeQuietly(result, statement);
        }
    }

    public static synchronized List<AdditionalInfo> findByFunction(AddInfoFunction function, String label) {

        PreparedStatement statement = null;
        ResultSet result = null;
        List<AdditionalInfo> infos = new ArrayList<AdditionalInfo>();

        //do not execute if function has no id
        if (function.getId() != null) {

            // The trimmed label is compared case-insensitively because both sides are upper-cased:
            // "  bio " becomes "BIO" and finds a row labelled "Bio".
            if (label != null)
                label = label.trim();

            try {

                StringBuilder query = new StringBuilder("SELECT id FROM additional_info WHERE function_id = ? ");
                // With a label the match is exact after upper-casing and no order is set; without
                // one, every entry of the function comes back sorted by label.
                if (label != null)
                    query.append(" and upper(label) = ?");
                else
                    query.append(" order by label");

                statement = CadmsDB.getInstance().prepare(query.toString());
                statement.setInt(1, function.getId());
                if (label != null)
                    statement.setString(2, label.toUpperCase());

                result = statement.executeQuery();
                // Each id resolves through findById, which reuses cached entries.
                while (result.next())
                    infos.add(findById(result.getInt("id")));

                return infos;
            } catch (SQLException sqlE) {
                logger.error("could not load from additional_info for AddInfoFunction with id=" + function.getId(), sqlE);
                throw new SqlLoadingException(sqlE);
            } finally {
                CadmsDB.getInstance().closeQuietly(result, statement);
            }
        }

        return infos;
    }

    public static synchronized List<AdditionalInfo> findByPoi(int poiId) {

        PreparedStatement statement = null;
        ResultSet result = null;
        List<AdditionalInfo> infos = new ArrayList<AdditionalInfo>();

        try {
            // The join through poi_additional_info_intersect reaches the entries linked to this
            // POI, and they are sorted by label.
            statement = CadmsDB.getInstance().prepare(
                    "SELECT a.id FROM additional_info a, poi_additional_info_intersect i WHERE i.additional_info_id = a.id AND i.poi_id = ? order by label");
            statement.setInt(1, poiId);
            result = statement.executeQuery();
            while (result.next())
                infos.add(findById(result.getInt("id")));

            return infos;
        } catch (SQLException sqlE) {
            logger.error("could not load from additional_info for POI with id=" + poiId, sqlE);
            throw new SqlLoadingException(sqlE);
        } finally {
            CadmsDB.getInstance().closeQuietly(result, statement);
        }
    }

    private void loadTimetableInfos() {

        // A saved entry loads its records once through TimetableAddInfo.findByAdditionalInfo,
        // while an unsaved one starts with an empty list.
        if (timetableInfos == null)
            if (id == null)
                timetableInfos = new ArrayList<TimetableAddInfo>();
            else
                timetableInfos = TimetableAddInfo.findByAdditionalInfo(this);
    }

    @Override
    public synchronized boolean save() {
        RecordSaver saver = new RecordSaver(this);
        saver.setValue(at.ixdavan.bauinf.db.poi.AdditionalInfo.Column.LABEL, label);
        saver.setValue(at.ixdavan.bauinf.db.poi.AdditionalInfo.Column.DESCRIPTION, description);
        // The function object itself is passed for FUNCTION_ID, which is declared as an item
        // reference.
        saver.setValue(at.ixdavan.bauinf.db.poi.AdditionalInfo.Column.FUNCTION_ID, function);

        // This row is written and cached under its id before any timetable record is saved.
        id = saver.save();
        cache.put(id, this);

        boolean success = true;
        for (TimetableAddInfo addInfo : getTimetableInfos()) {
            // The save runs before the && is evaluated, so every record is saved even after one
            // fails; the result is true only if all of them succeed.
            boolean s = addInfo.save();
            success = success && s;
        }

        return success;
    }

    @Override
    public synchronized boolean delete() {
        // Timetable records are deleted first. If any of them fails, this row stays in the
        // database and keeps its id.
        boolean success = deleteTimetableInfos();

        if (success && id != null) {
            boolean s = RecordDeleter.deleteItem(this);
            // Cache entry and id are cleared after the attempt even when deleteItem returns false;
            // that false is still returned.
            cache.remove(id);
            id = null;
            success = success && s;
        }

        return success;
    }

    private boolean deleteTimetableInfos() {
        // For a saved entry whose list is not loaded yet, this reads the stored records so they
        // are deleted too.
        loadTimetableInfos();

        boolean success = true;
        for (TimetableAddInfo timetableInfo : timetableInfos) {
            // Each delete runs before the && is evaluated, so every record is attempted. The list
            // is cleared only when all of them succeed.
            boolean s = timetableInfo.delete();
            success = success && s;
        }

        if (success)
            timetableInfos.clear();

        return success;
    }

    /**
     * Columns of the table; values() gives the column layout used for INSERT.
     */
    public static enum Column implements at.ixdavan.bauinf.db.util.Column {
        ID(Type.INTEGER),
        LABEL(Type.VARCHAR),
        DESCRIPTION(Type.VARCHAR),
        FUNCTION_ID(Type.ITEM_REF);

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
