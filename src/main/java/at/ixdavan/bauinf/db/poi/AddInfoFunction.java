/*
 * Represents one stored row of additional_info_functions, a labelled and described function that
 * AdditionalInfo entries refer to. Instances come from findById, which returns a cached object or
 * reads label and description for the id and caches the result. loadAll fetches every id and
 * resolves each the same way. The nested Type enum ties fixed ids to constants, and getType maps
 * an instance back to its constant. save writes label and description and caches the instance
 * under the new id, while delete always refuses.
 */
package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.util.IdLoader;
import at.ixdavan.bauinf.db.util.RecordSaver;
import at.ixdavan.bauinf.db.util.Table;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class AddInfoFunction extends DatabaseObject {

    private static final Logger logger = Logger.getLogger(AddInfoFunction.class);
    public static final Table table = new Table("additional_info_functions", "additional_info_functions_id_seq",
            Column.values(), Column.ID);
    /**
     * Keyed by id and filled by loadById and save; nothing in this class removes entries.
     */
    private static final Map<Integer, AddInfoFunction> cache = CadmsDB.createCache();
    Integer id = null;
    private String label = null;
    private String description = null;

    private AddInfoFunction(Integer id, String label, String description) {
        this.id = id;
        this.label = label;
        this.description = description;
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

    public Type getType() {
        // Matching is by id only: id 5 gives PRICE_LABEL, while an unsaved instance (null id) or
        // an id outside 1 to 18 matches no constant and throws.
        for (Type type : Type.values())
            if (type.matches(this))
                return type;

        throw new RuntimeException("incomplete implementation of AddInfoFunction with id=" + id);
    }

    public static synchronized AddInfoFunction findById(int id) {
        AddInfoFunction function = cache.get(id);
        // A miss queries the database. An id with no row gives null and is not cached, so the next
        // call queries again.
        return function == null ? loadById(id) : function;
    }

    private static synchronized AddInfoFunction loadById(int id) {

        String query = "SELECT label, description FROM additional_info_functions WHERE id = ?";

        PreparedStatement statement = null;
        ResultSet result = null;

        try {
            AddInfoFunction function = null;
            statement = CadmsDB.getInstance().prepare(query);
            statement.setInt(1, id);
            result = statement.executeQuery();
            // Each returned row builds and caches a new instance. With several rows the last one
            // is returned, and with none the result is null.
            while (result.next()) {
                String label = result.getString("label");
                String description = result.getString("description");
                function = new AddInfoFunction(id, label, description);
                cache.put(function.getId(), function);
            }

            return function;
        } catch (SQLException sqlE) {
            logger.error("could not load from additional_info_functions item id=" + id, sqlE);
            // Failures are logged and rethrown unchecked, and finally closes result and statement
            // on both paths.
            throw new SqlLoadingException(sqlE);
        } finally {
            CadmsDB.getInstance().closeQuietly(result, statement);
        }
    }

    public static synchronized List<AddInfoFunction> loadAll() {

        List<AddInfoFunction> functions = new ArrayList<AddInfoFunction>();
        // Each id from the table then goes through findById, so instances that are already cached
        // are reused.
        List<Integer> ids = IdLoader.loadIds(table);
        for (Integer id : ids)
            functions.add(findById(id));

        return functions;
    }

    @Override
    public boolean delete() {
        // Deletion is not supported: this returns false without touching the database.
        return false;
    }

    @Override
    public synchronized boolean save() {
        RecordSaver saver = new RecordSaver(this);
        saver.setValue(Column.LABEL, label);
        saver.setValue(Column.DESCRIPTION, description);

        // The saver's id replaces this instance's id, and the instance is cached under it.
        id = saver.save();
        cache.put(id, this);
        return true;
    }

    /**
     * The kinds of additional info; each stands for the additional_info_functions row with its id.
     * Id 1 (TAG) holds the search terms that {@link CadmsDB#searchPois} looks at.
     */
    public static enum Type {
        TAG(1),
        BARCODE(2),
        URL(3),
        HTML_INFO(4),
        PRICE_LABEL(5),
        OLD_PRICE_LABEL(6),
        OFFER_LABEL(7),
        PRICE_PER_QUANTITY_LABEL(8),
        QUANTITY(9),
        QUANTITY_UNIT(10),
        CURRENCY(11),
        NOTICE(12),
        STRUCTURE(13),
        INFRASTRUCTURE(14),
        SHARE_URL(15),
        EXTERNAL_ANDROID_APP_PACKAGE_NAME(16),
        APP_USER_POI(17),
        APP_USER_POI_PARENT(18);

        private final int id;

        private Type(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public AddInfoFunction getValue() {
            // The lookup goes through findById on each call, so this returns null when no row has
            // this constant's id.
            return AddInfoFunction.findById(id);
        }

        public boolean matches(AddInfoFunction function) {
            // A null function, or one without an id, never matches.
            return function != null && function.getId() != null && function.getId().intValue() == id;
        }
    }

    static enum Column implements at.ixdavan.bauinf.db.util.Column {
        /**
         * Type here is the column type inherited from the db.util Column interface, which shadows
         * the enclosing AddInfoFunction.Type.
         */
        ID(Type.INTEGER),
        LABEL(Type.VARCHAR),
        DESCRIPTION(Type.VARCHAR);
        private final Type type;

        private Column(Type type) {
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
