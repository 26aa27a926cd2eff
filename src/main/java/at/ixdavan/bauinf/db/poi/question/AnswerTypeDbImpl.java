/*
 * Reads labelled rows of answer_types by id and caches each loaded object in a shared per-id map.
 * getById uses the cache and otherwise calls loadFromDatabase, which selects the label, builds the
 * object and caches it. loadAll resolves every id from IdLoader through getById, and
 * AnswerType.getDbImpl also reaches these rows through getById. save and delete write nothing, so
 * rows here are only read.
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

public class AnswerTypeDbImpl extends DatabaseObject
{
    private static final Logger logger = Logger.getLogger(AnswerTypeDbImpl.class);

    public static final Table table = new Table("answer_types",
            "answer_types_id_seq", AnswerTypeDbImpl.Column.values(), AnswerTypeDbImpl.Column.ID);
    /**
     * Only loadFromDatabase adds entries. A missing id stays uncached, so getById returns null and
     * queries again on every call.
     */
    private static final Map<Integer, AnswerTypeDbImpl> instances = CadmsDB.createCache();

    private Integer id = null;
    private String label = null;

    private AnswerTypeDbImpl(Integer id, String label)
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

    public static synchronized AnswerTypeDbImpl getById(int id)
    {
        AnswerTypeDbImpl i = instances.get(id);
        return i == null ? loadFromDatabase(id) : i;
    }

    private static synchronized AnswerTypeDbImpl loadFromDatabase(int id)
    {
        AnswerTypeDbImpl result = null;

        PreparedStatement stmt = null;
        ResultSet rsltSet = null;

        try {
            stmt = CadmsDB.getInstance().prepare("SELECT label FROM answer_types WHERE id = ?");
            stmt.setInt(1, id);
            rsltSet = stmt.executeQuery();

            // The loop keeps the last matching row, because each row replaces both the result and
            // the cache entry for the id.
            while (rsltSet.next()) {
                String label = rsltSet.getString("label");
                result = new AnswerTypeDbImpl(id, label);
                instances.put(result.getId(), result);
            }
        } catch (SQLException e) {
            logger.error("could not load from answer_types item id=" + id, e);
            // Failures are logged and rethrown as SqlLoadingException, and the finally block
            // closes the result set and statement either way.
            throw new SqlLoadingException(e);
        } finally {
            CadmsDB.getInstance().closeQuietly(rsltSet, stmt);
        }

        return result;
    }

    public static synchronized List<AnswerTypeDbImpl> loadAll()
    {
        List<AnswerTypeDbImpl> ret = new ArrayList<>();
        for (int id : IdLoader.loadIds(table)) {
            // Ids already cached come back without a query.
            ret.add(getById(id));
        }
        return ret;
    }

    /**
     * Always reports success with no write, while delete always reports failure.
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
