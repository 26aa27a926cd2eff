/*
 * Stores one binary blob for an app, such as an icon or splash image, as a row in app_binary, tied
 * to a function type and an order rank. New bytes are kept in memory until save writes them. After
 * that they are held only in a soft reference and reloaded from the database by getData when that
 * reference has been cleared. Loaded instances are kept in a static cache keyed by row id, which
 * findById checks before querying. Static finders and loaders lock on the class, and data access
 * and save lock on the instance.
 */
package at.ixdavan.bauinf.db.app;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.poi.DatabaseObject;
import at.ixdavan.bauinf.db.util.RecordDeleter;
import at.ixdavan.bauinf.db.util.RecordSaver;
import at.ixdavan.bauinf.db.util.Table;

import java.lang.ref.SoftReference;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class AppBinary extends DatabaseObject {
    public static final int DEFAULT_ORDER_RANK = 0;
    public static final Table TABLE = new Table("app_binary", "app_binary_id_seq", AppBinary.Column.values(), AppBinary.Column.ID);
    private static final Logger log = Logger.getLogger(AppBinary.class);
    /**
     * Filled by loadById and save and emptied by delete, so each stored row maps to one shared
     * instance.
     */
    private static final Map<Integer, AppBinary> cache = CadmsDB.createCache();
    private Integer id;
    private final AppBinaryFunction function;
    /** data not yet saved; null once it has been stored in the database */
    private byte[] data;
    /**
     * Highest ranks come first in findAllByType.
     */
    private int orderRank;

    /**
     * Holds bytes already stored in the database; the garbage collector may clear it, in which
     * case getData reloads the bytes.
     */
    private SoftReference<byte[]> dataCache = new SoftReference<byte[]>(null);

    private Date modified;

    /**
     * Either an id or unsaved bytes must be given; an instance with neither could never obtain its
     * data.
     */
    private AppBinary(Integer id, AppBinaryFunction function, byte[] data, int orderRank, Date modified) {
        if (id == null && data == null) {
            throw new IllegalArgumentException("If unsavedData is null the ID is not allowed to be null");
        }
        this.id = id;
        this.function = function;
        this.data = data;
        this.orderRank = orderRank;
        this.modified = modified;
    }

    public AppBinary(AppBinaryFunction.TYPE type, byte[] data) {
        this(type, data, DEFAULT_ORDER_RANK);
    }

    public AppBinary(AppBinaryFunction.TYPE type, byte[] data, int orderRank) {
        // Public constructors always create an unsaved instance with no id, so passing null data
        // throws IllegalArgumentException.
        this(null, type.getFunction(), data, orderRank, new Date());
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public Table getTable() {
        return TABLE;
    }

    public byte[] getData() {
        byte[] result = data;
        // Unsaved bytes are returned directly; only stored instances reach the cache or the
        // database.
        if (result == null) {
            // look in the cache first
            result = dataCache.get();
            // The soft reference is read again under the lock, so concurrent callers do not each
            // load the blob after a miss.
            synchronized (this) {
                // double checked locking:
                if (result == null) {
                    result = dataCache.get();
                    if (result == null) {
                        // slow track for cache miss
                        result = loadData();
                        // A fresh soft reference is kept so later calls avoid another query until
                        // memory pressure clears it.
                        dataCache = new SoftReference<byte[]>(result);
                    }
                }
            }
        }
        return result;
    }

    public synchronized void setData(byte[] data) {
        assert data != null;
        this.data = data;
        // The old cached bytes are dropped so getData returns the new bytes; they stay unsaved
        // until save is called.
        this.dataCache = new SoftReference<byte[]>(null);
    }

    public int getOrderRank() {
        return orderRank;
    }

    public void setOrderRank(int orderRank) {
        this.orderRank = orderRank;
    }

    public AppBinaryFunction getFunction() {
        return function;
    }

    public Date getModified() {
        return modified;
    }

    /**
     * Finds the first AppBinary instance (based on order rank) of the given
     * type. If there is none, null is returned.
     *
     * @param type must allow at most one instance of the same type
     * @return the instance or null
     */
    public synchronized static AppBinary findFirstByType(AppBinaryFunction.TYPE type) {
        // Only functions flagged once per app are accepted, so "first" means the single expected
        // row rather than an arbitrary pick.
        if (!type.getFunction().isOnlyOncePerApp()) {
            throw new IllegalArgumentException(type + " allows multiple entries!");
        }
        List<AppBinary> searchResult = findAllByType(type);
        // Because of the DESC ordering in findAllByType, this returns the entry with the highest
        // order rank.
        return searchResult.isEmpty() ? null : searchResult.get(0);
    }

    public synchronized static List<AppBinary> findAllByType(AppBinaryFunction.TYPE type) {
        ResultSet rs = null;
        List<AppBinary> result = new ArrayList<AppBinary>();
        PreparedStatement stmt = null;
        try {
            stmt = CadmsDB.getInstance().prepare("SELECT id FROM app_binary WHERE function_id = ? ORDER BY order_rank DESC");
            stmt.setInt(1, type.getFunction().getId());
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Each row goes through findById, so instances already cached are reused rather
                // than rebuilt.
                result.add(findById(rs.getInt("id")));
            }
        } catch (SQLException e) {
            log.error("could not load from app_binary for AppBinaryFunction.TYPE=" + type, e);
            throw new SqlLoadingException(e);
        } finally {
            CadmsDB.getInstance().closeQuietly(rs, stmt);
        }
        return result;
    }

    public synchronized static AppBinary findById(int id) {
        AppBinary result = cache.get(id);
        // Returns null when the id is neither cached nor found in the table.
        return result == null ? loadById(id) : result;
    }
    
    private synchronized static AppBinary loadById(int id) {
        AppBinary result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            stmt = CadmsDB.getInstance().prepare("SELECT function_id, order_rank, modified FROM app_binary WHERE id = ?");
            stmt.setInt(1, id);
            rs = stmt.executeQuery();
            if (rs.next()) {
                AppBinaryFunction function = AppBinaryFunction.findById(rs.getInt("function_id"));
                int orderRank = rs.getInt("order_rank");
                Date modified = CadmsDB.toDate(rs.getTimestamp("modified"));
                // Data is left null so the blob is fetched lazily through getData instead of with
                // the metadata.
                result = new AppBinary(id, function, null, orderRank, modified);
                cache.put(result.getId(), result);
            }

        } catch (SQLException e) {
            log.error("could not load from app_binary item id=" + id, e);
            throw new SqlLoadingException(e);
        } finally {
            CadmsDB.getInstance().closeQuietly(rs, stmt);
        }
        return result;
    }

    private synchronized byte[] loadData() {
        byte[] result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            stmt = CadmsDB.getInstance().prepare("SELECT data FROM app_binary WHERE id = ?");
            stmt.setInt(1, id);
            rs = stmt.executeQuery();
            // Returns null when no row has this id.
            if (rs.next()) {
                Blob blob = rs.getBlob("data");
                // Blob positions start at 1 in JDBC; lengths above
                // Integer.MAX_VALUE are truncated by the cast.
                result = blob.getBytes(1, (int) blob.length());
                blob.free();
            }

        } catch (SQLException e) {
            log.error("error loading data for AppBinary instance id=" + id, e);
            throw new SqlLoadingException(e);
        } finally {
            CadmsDB.getInstance().closeQuietly(rs, stmt);
        }
        return result;
    }

    @Override
    public synchronized boolean save() {
        // The timestamp is taken once, written to the row and then copied to the field after the
        // save succeeds.
        Date modified = new Date();
        RecordSaver rs = new RecordSaver(this);
        rs.setValue(AppBinary.Column.FUNCTION_ID, function);
        rs.setValue(AppBinary.Column.ORDER_RANK, orderRank);
        rs.setValue(AppBinary.Column.MODIFIED, CadmsDB.toTimestamp(modified));
        // Without unsaved bytes the DATA column is excluded, so a metadata-only save keeps the
        // stored blob.
        if (data != null) {
            rs.setValue(AppBinary.Column.DATA, data);
        } else {
            rs.excludeColumns(AppBinary.Column.DATA);
        }
        Integer newId = rs.saveWithColumns(AppBinary.Column.FUNCTION_ID);
        // Saving an already stored instance must not change its id.
        assert(id == null || id.equals(newId));
        this.modified = modified;
        this.id = newId;
        cache.put(this.id, this);

        // The saved bytes move into the soft cache and data is nulled, which marks the instance as
        // stored for getData and later saves.
        if (data != null) {
            dataCache = new SoftReference<byte[]>(data);
            data = null;
        }

        return true;
    }


    @Override
    public boolean delete() {
        boolean result = false;
        // Instances never saved have no row, so deleting them just reports success.
        if (id != null) {
            result = RecordDeleter.deleteItem(this);
            cache.remove(id);
            // Clearing the id marks the instance as unsaved again.
            id = null;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Columns of the table; values() gives the column layout used for INSERT.
     */
    public static enum Column implements at.ixdavan.bauinf.db.util.Column {
        ID(Type.INTEGER),
        FUNCTION_ID(Type.ITEM_REF),
        DATA(Type.BYTES),
        ORDER_RANK(Type.INTEGER),
        MODIFIED(Type.TIMESTAMP);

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
