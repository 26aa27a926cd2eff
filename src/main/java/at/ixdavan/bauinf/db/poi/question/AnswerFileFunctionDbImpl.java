/*
 * Reads labelled rows of answer_file_functions by id and keeps each loaded object in a shared
 * per-id cache. getById answers from the cache and otherwise calls loadFromDatabase, which queries
 * the label, builds the object and caches it. loadAll takes every id from IdLoader and resolves
 * each through getById, so repeated calls reuse the same objects. save and delete never touch the
 * database, so these rows are only read here.
 */
package at.ixdavan.bauinf.db.poi.question;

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

public class AnswerFileFunctionDbImpl extends DatabaseObject
{
    private static final Logger logger = Logger.getLogger(AnswerFileFunctionDbImpl.class);

    public static final Table table = new Table("answer_file_functions",
            "answer_file_functions_id_seq", AnswerFileFunctionDbImpl.Column.values(), AnswerFileFunctionDbImpl.Column.ID);
    /**
     * Filled only by loadFromDatabase. An id with no row is never cached, so each lookup of it
     * queries again.
     */
    private static final Map<Integer, AnswerFileFunctionDbImpl> instances = CadmsDB.createCache();

    private Integer id = null;
    private String label = null;

    private AnswerFileFunctionDbImpl(Integer id, String label)
    {
        this.id = id;
        this.label = label;
    }

    @Override
    public Integer getId()
    {
        return id;
    }

    @Override
    public Table getTable()
    {
        return table;
    }

    public String getLabel()
    {
        return label;
    }

    public static synchronized AnswerFileFunctionDbImpl getById(int id)
    {
        AnswerFileFunctionDbImpl i = instances.get(id);
        // Returns null when no row has the id.
        return i == null ? loadFromDatabase(id) : i;
    }

    private static synchronized AnswerFileFunctionDbImpl loadFromDatabase(int id)
    {
        AnswerFileFunctionDbImpl result = null;

        PreparedStatement stmt = null;
        ResultSet rsltSet = null;

        try {
            stmt = CadmsDB.getInstance().prepare("SELECT label FROM answer_file_functions WHERE id = ?");
            stmt.setInt(1, id);
            rsltSet = stmt.executeQuery();

            while (rsltSet.next()) {
                String label = rsltSet.getString("label");
                result = new AnswerFileFunctionDbImpl(id, label);
                instances.put(result.getId(), result);
            }
        } catch (SQLException e) {
            logger.error("could not load from answer_file_functions item id=" + id, e);
            // The failure is logged and rethrown as SqlLoadingException, so a null result always
            // means a missing row, not a failed query. The finally block closes the result set and
            // statement on both paths.
            throw new SqlLoadingException(e);
        } finally {
            CadmsDB.getInstance().closeQuietly(rsltSet, stmt);
        }

        return result;
    }

    public static synchronized List<AnswerFileFunctionDbImpl> loadAll()
    {
        List<AnswerFileFunctionDbImpl> ret = new ArrayList<>();
        for (int id : IdLoader.loadIds(table)) {
            ret.add(getById(id));
        }
        return ret;
    }

    /**
     * Reports success without writing anything, while delete below reports failure, so neither
     * changes a row.
     */
    @Override
    public synchronized boolean save() { return true; }

    @Override
    public boolean delete() { return false; }

	enum Column implements at.ixdavan.bauinf.db.util.Column
	{
	    ID(Column.Type.INTEGER),
	    LABEL(Column.Type.VARCHAR);

	    private final Column.Type type;

	    Column(Column.Type type)
	    {
	        this.type = type;
	    }

	    @Override
	    public Column.Type getType()
	    {
	        return type;
	    }

	    @Override
	    public Table getTable()
	    {
	        return null;
	    }
	}
}
