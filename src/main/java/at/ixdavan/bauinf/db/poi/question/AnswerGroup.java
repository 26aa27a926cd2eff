/*
 * Holds one editable label row of answer_group, either loaded by id or created new with no id.
 * Loaded objects are kept in a shared per-id cache, so getById hands out the same object for an
 * id. save inserts or updates the label through RecordSaver only when the object is new or its
 * label changed, then caches it under the id it returns. delete removes the row, drops the cache
 * entry and clears the id.
 */
package at.ixdavan.bauinf.db.poi.question;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.poi.DatabaseObject;
import at.ixdavan.bauinf.db.util.RecordDeleter;
import at.ixdavan.bauinf.db.util.RecordSaver;
import at.ixdavan.bauinf.db.util.Table;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.apache.log4j.Logger;
import at.ixdavan.bauinf.db.util.Column;

public class AnswerGroup extends DatabaseObject
{
    private static final Logger logger = Logger.getLogger(AnswerGroup.class);

    public static final Table table = new Table("answer_group",
            "answer_group_id_seq", AnswerGroup.Column.values(), AnswerGroup.Column.ID);
    private static final Map<Integer, AnswerGroup> instances = CadmsDB.createCache();

    private Integer id;
    /**
     * Both constructors overwrite this default. setLabel calls equals on the current label, so a
     * label passed in as null makes the next setLabel throw.
     */
    private String label = "";
    private boolean modified = false;

    private AnswerGroup(Integer id, String label)
    {
        this.id = id;
        this.label = label;
    }

    public AnswerGroup(String label)
    {
        this(null, label);
    }

    @Override
    public Table getTable()
    {
        return table;
    }

    @Override
    public Integer getId()
    {
        return id;
    }

    public String getLabel()
    {
        return label;
    }

    /**
     * Only a real change sets modified, so setting the same text again causes no write in save.
     */
    public void setLabel(String label)
    {
        assert label != null;

        if (!this.label.equals(label)) {
            this.modified = true;
        }

        this.label = label;
    }

    public static synchronized AnswerGroup getById(int id)
    {
        AnswerGroup i = instances.get(id);
        return i == null ? loadFromDatabase(id) : i;
    }

    private static synchronized AnswerGroup loadFromDatabase(int id)
    {
        AnswerGroup result = null;
        PreparedStatement stmt = null;
        ResultSet rsltSet = null;
        try {
            stmt = CadmsDB.getInstance().prepare("SELECT label FROM answer_group WHERE id = ?");
            stmt.setInt(1, id);
            rsltSet = stmt.executeQuery();

            // Only the first row is used. With no row the method returns null and caches nothing.
            if (rsltSet.next()) {
                String label = rsltSet.getString("label");
                result = new AnswerGroup(id, label);
                instances.put(result.getId(), result);
            }
        } catch (SQLException e) {
            logger.error("could not load answer_group instance id=" + id, e);
            throw new SqlLoadingException(e);
        } finally {
            CadmsDB.getInstance().closeQuietly(rsltSet, stmt);
        }

        return result;
    }

    @Override
    public synchronized boolean save()
    {
        boolean result;

        // A new object (id null) is always written, but a loaded one only after a real label
        // change. Example: getById(5) followed by setLabel with the same text leaves modified
        // false, so nothing is written and true is returned.
        if (modified || id == null) {
            RecordSaver saver = new RecordSaver(this);
            saver.setValue(AnswerGroup.Column.LABEL, label);

            id = saver.save();
            // Caching under the returned id lets getById find a newly inserted group without a
            // query.
            AnswerGroup.instances.put(id, this);

            result = true;
        } else {
            // already stored and unchanged
            result = true;
        }

        return result;
    }

    @Override
    public synchronized boolean delete()
    {
        boolean result;

        if (id == null) {
            // never saved, so it is deleted
            result = true;
        } else {
            result = false;
        }

        // Cache entry and id are cleared after the row delete, so a later save inserts a fresh
        // row.
        if (!result) {
            // The return value is whatever the row delete reports, but the cache entry and id are
            // cleared either way, so after a failed delete the object still looks unsaved.
            result = RecordDeleter.deleteItem(this);
            AnswerGroup.instances.remove(id);
            id = null;
        }

        return result;
    }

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
