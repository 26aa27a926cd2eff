/*
 * Read-only access to the functions a file stored for a POI can have, loaded from
 * poi_filestore_functions and shared through a static id-keyed cache. findById looks in the cache
 * before querying a single row, and findAll resolves every id of the table through findById.
 * Instances are never written: save only reports whether the object has an id, and delete always
 * refuses. The TYPE enum maps fixed database ids to their FileFunction through findById.
 */
package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.util.IdLoader;
import at.ixdavan.bauinf.db.util.Table;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import at.ixdavan.bauinf.db.util.Column;

/**
 * A function a file stored for a POI can have, read from poi_filestore_functions
 *
 */
public class FileFunction extends DatabaseObject {
    /**
     * Logging
     */
    private static final Logger logger = Logger.getLogger(FileFunction.class);

    /**
     * Database table which stores the file functions
     */
    public static final Table table = new Table("poi_filestore_functions", "poi_filestore_functions_id_seq",
                                                FileFunction.Column.values(), FileFunction.Column.ID);

    /**
     * The cache
     */
    private static final Map<Integer, FileFunction> instanceCache = CadmsDB.createCache();

    /**
     * The label
     */
    private String label = null;

    /**
     * The description
     */
    private String description = null;

    /**
     * flag whether this function may be used only once per POI
     */
    private boolean onlyOncePerPoi = true;

    /**
     * Database identifier
     */
    private Integer id;

    /*
     * ############################################### CONSTRUCTORS
     */
    private FileFunction(Integer id, String label, String description,
                         boolean onlyOncePerPoi) {
        // The constructor is private and called only by loadById, so every instance comes from a
        // database row.
        this.id = id;
        this.label = label;
        this.description = description;
        this.onlyOncePerPoi = onlyOncePerPoi;
    }

    /*
     * ############################################### inherited GETTERS
     */
    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public Table getTable() {
        return table;
    }

    /*
     * ############################################### inherited operations
     */
    @Override
    public boolean save() {
        // Nothing is written; since loadById builds instances only for a non-null id, this returns
        // true for each of them.
        return id != null;
    }

    @Override
    public boolean delete() {
        // Deleting file functions is not supported, so this always reports failure.
        return false;
    }

    /*
     * ############################################### specific GETTERS
     */
    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public boolean isOnlyOncePerPoi() {
        return onlyOncePerPoi;
    }

    /*
     * ############################################### query
     */
    public static synchronized FileFunction findById(int id) {
        // Returns the cached instance, or loads and caches it; the result is null when no row has
        // this id.
        FileFunction function = instanceCache.get(id);
        if (function == null) {
            function = loadById(id);
        }
        return function;
    }

    public static synchronized List<FileFunction> findAll() {
        List<FileFunction> functions = new ArrayList<FileFunction>();
        // Every id goes through findById, so already cached functions are not queried again.
        for (Integer id : IdLoader.loadIds(table)) {
            FileFunction function = findById(id);
            functions.add(function);
        }
        return functions;
    }

    /*
     * ############################################### private helpers
     */
    private static FileFunction loadById(Integer id) {
        FileFunction function = null;
        PreparedStatement stmt = null;
        ResultSet resultSet = null;
        // A null id returns null without a query.
        if (id != null) {
            try {
                stmt = CadmsDB.getInstance().prepare(
                    "SELECT label, description, only_once_per_poi"
                        + " FROM poi_filestore_functions"
                        + " WHERE id = ?");
                stmt.setInt(1, id);
                resultSet = stmt.executeQuery();
                while (resultSet.next()) {
                    String label = resultSet.getString("label");
                    String description = resultSet.getString("description");
                    // getBoolean reads a NULL column as false.
                    boolean onlyOnce = resultSet.getBoolean("only_once_per_poi");
                    function = new FileFunction(id, label, description,
                                                onlyOnce);
                    instanceCache.put(id, function);
                }
            } catch (SQLException e) {
                logger.error("error loading FileFunction instance id=" + id, e);
                throw new SqlLoadingException(e);
            } finally {
                CadmsDB.getInstance().closeQuietly(resultSet, stmt);
            }
        }
        return function;
    }

	/**
	 * The columns of the poi_filestore_functions database table
	 */
	enum Column implements at.ixdavan.bauinf.db.util.Column {

	    /**
	     * Inside this enum, Column names the enum itself, and Column.Type is the type inherited
	     * from the implemented interface; within FileFunction the imported Column is shadowed by
	     * this nested enum.
	     */
	    ID(Column.Type.INTEGER),
	    LABEL(Column.Type.VARCHAR),
	    DESCRIPTION(Column.Type.VARCHAR),
	    ONLY_ONCE_PER_POI(Column.Type.BOOLEAN);


	    private final Column.Type type;

	    Column(Column.Type type) {
	        this.type = type;
	    }

	    @Override
	    public Column.Type getType() {
	        return type;
	    }

	    @Override
	    public Table getTable() {
	        // Columns do not report their table; the Table above holds them instead.
	        return null;
	    }
	}

	/**
	 * Each constant holds the id of a poi_filestore_functions row and resolves it on demand.
	 */
	public enum TYPE {
	    NONE(0),

	    SYMBOL(1),

	    PICTURE(2),

	    IMAGE_COLLECTION(3),

	    LARGE_SYMBOL(4),

	    FORM_XML(5),

	    FORM_XML_EMAIL_DELIVERY(6);




	    private final int idInDatabase;

	    private TYPE(int idInDatabase) {
	        this.idInDatabase = idInDatabase;
	    }

	    public FileFunction getFileFunction() {
	        // The lookup goes through the cache on every call; it returns null when the row is
	        // missing.
	        return FileFunction.findById(idInDatabase);
	    }

	}
}
