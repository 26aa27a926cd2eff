/*
 * Loads rows of question_group_file_functions by id into a cache, so each id maps to one shared
 * instance for QuestionGroupFileFunction.getElement. Only the id is read; the LABEL column is
 * listed for the table but never loaded. save and delete leave the table untouched.
 */
package at.ixdavan.bauinf.db.poi.question;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.poi.DatabaseObject;
import at.ixdavan.bauinf.db.util.Table;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.apache.log4j.Logger;
import at.ixdavan.bauinf.db.util.Column;

/**
 * Read-only lookup rows from question_group_file_functions, cached by id; instances are only created from
 * database rows, never by callers.
 */
public class QuestionGroupFileFunctionDbImpl extends DatabaseObject
{
    private static final Logger logger = Logger.getLogger(QuestionGroupFileFunctionDbImpl.class);

    public static final Table table = new Table("question_group_file_functions",
            "question_group_file_functions_id_seq", QuestionGroupFileFunctionDbImpl.Column.values(), QuestionGroupFileFunctionDbImpl.Column.ID);
    /**
     * Filled only by loadFromDatabase; no entry is ever removed here.
     */
    private static final Map<Integer, QuestionGroupFileFunctionDbImpl> instances = CadmsDB.createCache();

    /**
     * Set once by the constructor and the only state an instance holds.
     */
    private Integer id = null;

    private QuestionGroupFileFunctionDbImpl(Integer id)
    {
        this.id = id;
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

    /**
     * Returns the cached instance or loads it; yields null when no row has this id, and a null
     * result is not cached, so each later call queries again.
     */
    public static synchronized QuestionGroupFileFunctionDbImpl getById(int id)
    {
        QuestionGroupFileFunctionDbImpl i = instances.get(id);
        return i == null ? loadFromDatabase(id) : i;
    }

    /**
     * Locks the same class monitor as getById, which already holds it when it calls here. Two
     * threads therefore cannot both miss the cache and create separate instances for the same id.
     */
    private static synchronized QuestionGroupFileFunctionDbImpl loadFromDatabase(int id)
    {
        QuestionGroupFileFunctionDbImpl result = null;

        PreparedStatement stmt = null;
        ResultSet rsltSet = null;

        try {
            // Selects only id, since an instance holds nothing else.
            stmt = CadmsDB.getInstance().prepare("SELECT id FROM question_group_file_functions WHERE id = ?");
            stmt.setInt(1, id);
            rsltSet = stmt.executeQuery();

            // At most one row is expected for an id; if several came back, the last one wins in
            // both the result and the cache.
            while (rsltSet.next()) {
                result = new QuestionGroupFileFunctionDbImpl(id);
                instances.put(result.getId(), result);
            }
        } catch (SQLException e) {
            logger.error("could not load from question_group_file_functions item id=" + id, e);
            // A database error is logged and rethrown as SqlLoadingException, so callers see a
            // failure rather than null, which means no row.
            throw new SqlLoadingException(e);
        } finally {
            // Runs on success and on failure, releasing the result set and the statement before
            // the return or the throw.
            CadmsDB.getInstance().closeQuietly(rsltSet, stmt);
        }

        return result;
    }

    /**
     * Rows are never written from here; saving always reports success without touching the
     * database.
     */
    @Override
    public synchronized boolean save() { return true; }

    /**
     * Deleting is refused for these rows.
     */
    @Override
    public boolean delete() { return false; }

	/**
	 * Column list handed to the Table of QuestionGroupFileFunctionDbImpl; ID is the key column passed to that
	 * Table.
	 */
	enum Column implements at.ixdavan.bauinf.db.util.Column
	{
	    /**
	     * Holds the values that QuestionGroupFileFunction passes as idInDatabase.
	     */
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

	    /**
	     * Returns null rather than the owning table.
	     */
	    @Override
	    public Table getTable()
	    {
	        return null;
	    }
	}
}
