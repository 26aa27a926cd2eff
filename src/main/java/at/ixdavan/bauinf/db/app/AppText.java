package at.ixdavan.bauinf.db.app;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.app.AppTextFunction.TYPE;
import at.ixdavan.bauinf.db.poi.DatabaseObject;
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

/**
 * Class representing an entry in the database table named app_text.
 * 
 * The database columns are named id, text, function_id, order_rank and modified.
 */
public class AppText extends DatabaseObject
{
    public final static int DEFAULT_ORDER_RANK = 0;

    private static final Logger logger = Logger.getLogger(AppText.class);

    public final static Table TABLE = new Table("app_text", "app_text_id_seq",
            Column.values(), Column.ID);

    private final static Map<Integer, AppText> cache = CadmsDB.createCache();

    private Integer databaseId;

    private final AppTextFunction function;

    private String text;

    private int orderRank;

    private Date modified;

    /**
     * Creates a new, unsaved item with the default order rank. The id is null.
     * 
     * @param type
     *            the type of the AppTextFunction
     * @param text
     *            the text value
     */
    public AppText(TYPE type, String text)
    {
        // Uses order rank 0, the same value as DEFAULT_ORDER_RANK, and stamps the current time as
        // modified until the first save replaces it.
        this(null, type.getFunction(), text, 0, new Date());
    }

    public AppText(TYPE function, String text, int orderRank)
    {
        this(null, function.getFunction(), text, orderRank, new Date());
    }

    /**
     * Used by loadById for stored rows and by the public constructors with a null id for unsaved
     * items.
     */
    private AppText(Integer databaseId, AppTextFunction function, String text, int orderRank,
            Date modified)
    {
        this.databaseId = databaseId;
        this.function = function;
        this.text = text;
        this.orderRank = orderRank;
        this.modified = modified;
    }

    @Override
    public Integer getId()
    {
        return databaseId;
    }

    @Override
    public Table getTable()
    {
        return TABLE;
    }

    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    public int getOrderRank()
    {
        return orderRank;
    }

    public void setOrderRank(int orderRank)
    {
        this.orderRank = orderRank;
    }

    public AppTextFunction getFunction()
    {
        return function;
    }

    /**
     * Get the timestamp when this item was last saved by {@link #save()}.
     */
    public Date getModified()
    {
        return modified;
    }

    /**
     * Returns at most one AppText instance with the given AppTextFunction, or null if there is no
     * such item. Throws an exception if the AppTextFunction allows more than one item.
     * 
     * @param type
     *            the type of the AppTextFunction of the item
     * @return the AppText instance, or null if none exists
     * @throws IllegalArgumentException
     *             if the AppTextFunction allows more than one item
     */
    public static synchronized AppText findByType(TYPE type) {
    	// Fetching the function may hit the database; a TYPE whose row is missing makes
    	// getFunction return null, so this line would throw a NullPointerException.
    	if (!type.getFunction().isOnlyOncePerApp())
    	{
    		throw new IllegalArgumentException(type + " allows multiple texts!");
    	}
    	List<AppText> found = findAllByType(type);
    	// If several rows exist despite the flag, the one with the highest order rank wins because
    	// of the query order.
    	return found.isEmpty() ? null : found.get(0);
    }
    
    /**
     * Returns all AppText instances with the given AppTextFunction, ordered by descending order
     * rank.
     * 
     * @param type
     *            the type of the AppTextFunction of the items
     * @return the AppText instances, an empty list if none exists
     * @throws SqlLoadingException
     *             if the items could not be loaded
     */
    public static synchronized List<AppText> findAllByType(TYPE type)
    {
        CadmsDB con = CadmsDB.getInstance();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<AppText> result = new ArrayList<AppText>();

        try
        {
            // The query reads ids only; each row is then resolved through findById so that cached
            // instances are shared rather than duplicated.
            stmt = con.prepare("SELECT id FROM app_text WHERE function_id = ? ORDER BY order_rank DESC");
            stmt.setInt(1, type.getFunction().getId());
            rs = stmt.executeQuery();

            while (rs.next())
            {
                int id = rs.getInt("id");
                // A row deleted between the two queries makes findById return null, and that null
                // is added to the list.
                AppText appText = AppText.findById(id);
                result.add(appText);
            }

        }
        catch (SQLException e)
        {
            logger.error("could not load from app_text for AppTextFunction.TYPE=" + type, e);
            throw new SqlLoadingException(e);
        }
        finally
        {
            con.closeQuietly(rs, stmt);
        }
        return result;
    }

    public static synchronized AppText findById(int id)
    {
        AppText item = cache.get(id);
        // Returns null when no row has this id; misses are not cached, so every lookup of an
        // absent id queries again.
        return item != null ? item : loadById(id);
    }

    private static synchronized AppText loadById(int id)
    {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        AppText item = null;
        final CadmsDB con = CadmsDB.getInstance();
        try
        {
            pstmt = con.prepare(
                    "SELECT function_id, text, order_rank, modified FROM app_text WHERE id = ?");
            pstmt.setInt(1, id);
            rs = pstmt.executeQuery();
            if (rs.next())
            {
                AppTextFunction function = AppTextFunction
                        .findById(rs.getInt("function_id"));
                String text = rs.getString("text");
                int orderRank = rs.getInt("order_rank");
                Date modified = CadmsDB.toDate(rs.getTimestamp("modified"));
                item = new AppText(id, function, text, orderRank, modified);
                // Only found rows are cached, keyed by their database id.
                cache.put(item.getId(), item);
            }

        }
        catch (SQLException e)
        {
            logger.error("could not load from app_text item id=" + id, e);
            throw new SqlLoadingException(e);
        }
        finally
        {
            con.closeQuietly(rs, pstmt);
        }
        return item;
    }

    @Override
    public boolean save()
    {
        // The timestamp is taken before saving and is assigned to the field only after the save
        // returns, so a failed save leaves the old value.
        Date modified = new Date();
        RecordSaver rs = new RecordSaver(this);
        rs.setValue(Column.TEXT, text);
        rs.setValue(Column.FUNCTION_ID, function);
        rs.setValue(Column.ORDER_RANK, orderRank);
        rs.setValue(Column.MODIFIED, CadmsDB.toTimestamp(modified));
        // saveWithColumns marks FUNCTION_ID as a reference column, so the function row is not
        // saved again; all set columns are written. For a new item this returns the generated id.
        Integer id = rs.saveWithColumns(Column.FUNCTION_ID);
        // assumption: id is equal to ids before, since this method
        // saves item with same id.
        assert (databaseId == null || databaseId.equals(id));
        this.modified = modified;
        this.databaseId = id;
        // Puts a freshly inserted item into the cache, so later findById calls return this same
        // instance.
        cache.put(databaseId, this);
        return true;
    }

    @Override
    public boolean delete()
    {
        boolean deleted;
        if (databaseId != null)
        {
            // The cache entry and id are dropped even when the delete reports failure, so the
            // instance then looks unsaved.
            deleted = RecordDeleter.deleteItem(this);
            cache.remove(this.databaseId);
            this.databaseId = null;
        } else
        {
            // An unsaved item has no row, so deleting it counts as success.
            deleted = true;
        }
        return deleted;
    }

    /**
     * Columns of the table; values() gives the column layout used for INSERT.
     */
    public static enum Column implements at.ixdavan.bauinf.db.util.Column {
        ID(Type.INTEGER),
        FUNCTION_ID(Type.ITEM_REF),
        TEXT(Type.VARCHAR),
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
