/*
 * Gives a read-only view of question_types rows, each holding an id and a label. getById checks a
 * static cache first and otherwise queries the label by id, caching what it finds. loadAll reads
 * every id of the table and resolves each through getById, so the rows end up cached. save reports
 * success and delete reports failure, and neither touches the database.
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

/**
 * Database object of {@link QuestionType}.
 *
 */
public class QuestionTypeDbImpl extends DatabaseObject {

    private static final Logger logger = Logger.getLogger(QuestionTypeDbImpl.class);
    public static final Table table = new Table("question_types", "question_types_id_seq",
            QuestionTypeDbImpl.Column.values(), QuestionTypeDbImpl.Column.ID);
    /**
     * Keyed by database id; only loadById puts entries here.
     */
    private static final Map<Integer, QuestionTypeDbImpl> instances = CadmsDB.createCache();
    private Integer idInDatabase = null;
    private String label = null;

    private QuestionTypeDbImpl(Integer id, String label) {
        this.idInDatabase = id;
        this.label = label;
    }

    @Override
    public Integer getId() {
        return idInDatabase;
    }

    @Override
    public Table getTable() {
        return table;
    }

    public String getLabel() {
        return label;
    }

    /**
     * A miss goes to the database. An id with no row yields null and is not cached, so every later
     * call for it queries again.
     */
    public static synchronized QuestionTypeDbImpl getById(int idInDatabase) {
        QuestionTypeDbImpl instance = instances.get(idInDatabase);
        return (instance == null ? loadById(idInDatabase) : instance);
    }

    /**
     * With the id as the filter, at most one row is expected; if several came back, the last one
     * would stay in the cache. An SQLException is logged and rethrown as SqlLoadingException, and
     * the finally block closes the result set and statement in both cases.
     */
    private static synchronized QuestionTypeDbImpl loadById(int idInDatabase) {
        QuestionTypeDbImpl res = null;
        PreparedStatement stmt = null;
        ResultSet r = null;
        try {
            stmt = CadmsDB.getInstance().prepare("SELECT label FROM question_types WHERE id = ?");
            stmt.setInt(1, idInDatabase);
            r = stmt.executeQuery();
            while (r.next()) {
                String label = r.getString("label");
                res = new QuestionTypeDbImpl(idInDatabase, label);
                // The key is res.getId(), which equals idInDatabase, so getById finds this entry
                // next time.
                instances.put(res.getId(), res);
            }
        } catch (SQLException ex) {
            logger.error("could not load from question_types item id=" + idInDatabase, ex);
            throw new SqlLoadingException(ex);
        } finally {
            CadmsDB.getInstance().closeQuietly(r, stmt);
        }
        return res;
    }

    /**
     * Ids come back in the order IdLoader returns them. An id whose row is gone by the time of the
     * lookup contributes a null element.
     */
    public static synchronized List<QuestionTypeDbImpl> loadAll() {
        List<QuestionTypeDbImpl> res = new ArrayList<QuestionTypeDbImpl>();
        List<Integer> ids = IdLoader.loadIds(table);

        for (Integer id : ids) {
            res.add(getById(id));
        }
        return res;
    }

    @Override
    public boolean delete() {
        // Always reports that nothing was deleted.
        return false;
    }

    @Override
    public synchronized boolean save() {
        // Reports success without writing anything.
        return true;
    }

	enum Column implements at.ixdavan.bauinf.db.util.Column {

	  ID(Column.Type.INTEGER),
	  LABEL(Column.Type.VARCHAR);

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
