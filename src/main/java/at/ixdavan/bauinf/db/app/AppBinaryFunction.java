/*
 * Read-only lookup of app binary function rows from app_binary_functions: id, name and whether
 * only one binary of that function is allowed per app. Rows are loaded on demand and kept in a
 * static cache keyed by id. The TYPE enum binds each known function to its database id, and
 * getType maps a loaded row back to its constant. save and delete never write anything.
 */
package at.ixdavan.bauinf.db.app;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.poi.DatabaseObject;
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

public class AppBinaryFunction extends DatabaseObject {

    public static final Table TABLE = new Table("app_binary_functions", "app_binary_functions_id_seq", AppBinaryFunction.Column.values(), AppBinaryFunction.Column.ID);
    private static final Logger log = Logger.getLogger(AppBinaryFunction.class);
    private static final Map<Integer, AppBinaryFunction> cache = CadmsDB.createCache();
    private final Integer id;
    private String name = null;
    /**
     * The constructor always overwrites this default with the database value.
     */
    private boolean onlyOncePerApp = true;

    private AppBinaryFunction(Integer id, String name, boolean onlyOncePerApp) {
        this.id = id;
        this.name = name;
        this.onlyOncePerApp = onlyOncePerApp;
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public Table getTable() {
        return TABLE;
    }

    public String getName() {
        return name;
    }

    public boolean isOnlyOncePerApp() {
        return onlyOncePerApp;
    }

    /**
     * Linear search over the constants by idInDatabase. For example, a row with id 5 yields
     * APP_ICON_60x60, and an id without a constant throws AssertionError.
     */
    public AppBinaryFunction.TYPE getType() {
        for (AppBinaryFunction.TYPE t : AppBinaryFunction.TYPE.values()) {
            if (id.equals(t.idInDatabase)) {
                return t;
            }
        }
        // Raised when the table holds an id that has no constant in AppBinaryFunction.TYPE.
        throw new AssertionError("no TYPE definition for AppBinaryFunktion with id=" + id);
    }

    @Override
    public boolean save() {
        // Nothing is written. This only reports whether the instance corresponds to a row, which
        // holds for every instance built by loadById.
        return id != null;
    }

    @Override
    public boolean delete() {
        // Functions are fixed rows that this class never removes.
        return false;
    }

    /**
     * Checks the cache first and queries the table only on a miss; returns null if no row has the
     * id.
     */
    public synchronized static AppBinaryFunction findById(int id) {
        AppBinaryFunction result = cache.get(id);
        return result == null ? loadById(id) : result;
    }

    private synchronized static AppBinaryFunction loadById(int id) {
        AppBinaryFunction result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            stmt = CadmsDB.getInstance().prepare("SELECT name, only_once_per_app FROM app_binary_functions WHERE id = ?");
            stmt.setInt(1, id);
            rs = stmt.executeQuery();
            if (rs.next()) {
                String name = rs.getString("name");
                boolean onlyOncePerApp = rs.getBoolean("only_once_per_app");
                result = new AppBinaryFunction(id, name, onlyOncePerApp);
                // Only rows that exist are cached, so a missing id is queried again on each call.
                cache.put(id, result);
            }

        } catch (SQLException e) {
            log.error("error loading AppBinaryFunction instance id=" + id, e);
            throw new SqlLoadingException(e);
        } finally {
            CadmsDB.getInstance().closeQuietly(rs, stmt);
        }
        return result;
    }

    /**
     * Ids come from IdLoader for this table, and each one is resolved through findById so cached
     * instances are reused.
     */
    public synchronized static List<AppBinaryFunction> findAll() {
        List<AppBinaryFunction> result = new ArrayList<AppBinaryFunction>();
        for (Integer id : IdLoader.loadIds(TABLE)) {
            result.add(AppBinaryFunction.findById(id));
        }
        return result;
    }

	public enum TYPE {
	    // the id in the database is bound with the field idInDatabase
	    APP_ICON_29x29(0),
	    APP_ICON_36x36(1),
	    APP_ICON_40x40(2),
	    APP_ICON_48x48(3),
	    APP_ICON_58x58(4),
	    APP_ICON_60x60(5),
	    APP_ICON_72x72(6),
	    APP_ICON_76x76(7),
	    APP_ICON_80x80(8),
	    APP_ICON_96x96(9),
	    APP_ICON_120x120(10),
	    APP_ICON_144x144(11),
	    APP_ICON_152x152(12),
	    APP_ICON_512x512(13),
	    APP_ICON_1024x1024(14),
	    SPLASH_SCREEN_IMAGE(15);

	    /**
	     * Must match the id column of the corresponding app_binary_functions row; getType and
	     * getFunction both rely on it.
	     */
	    final int idInDatabase;

	    private TYPE(int idInDatabase) {
	        this.idInDatabase = idInDatabase;
	    }

	    /**
	     * Loaded through the cache on each call; returns null if the table has no row with this
	     * id.
	     */
	    public AppBinaryFunction getFunction() {
	        return AppBinaryFunction.findById(idInDatabase);
	    }

	}

	/**
	 * Column layout passed to TABLE; the constants follow the table's columns in declaration
	 * order.
	 */
	enum Column implements at.ixdavan.bauinf.db.util.Column {
	    ID(Column.Type.INTEGER),
	    NAME(Column.Type.VARCHAR),
	    ONLY_ONCE_PER_APP(Column.Type.BOOLEAN);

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
	        return null;
	    }

	}
}
