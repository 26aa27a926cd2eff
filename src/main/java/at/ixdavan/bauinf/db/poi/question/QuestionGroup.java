/*
 * Stores a labelled question group in question_group and keeps one cached instance per id.
 * findById serves a group from the cache or loads its row. save writes the row, caches the group,
 * then saves its file and question links; delete removes the links, the row and the cache entry. A
 * group made with the public constructor has no id until its first save.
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
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * A group of {@link Question questions} with a label, a text and files, linked to POIs.
 */
public class QuestionGroup extends DatabaseObject
{
    private static final Logger logger = Logger.getLogger(QuestionGroup.class);

    public static final Table table = new Table("question_group", "question_group_id_seq",
            QuestionGroup.Column.values(), QuestionGroup.Column.ID);
    private static final Map<Integer, QuestionGroup> instances = CadmsDB.createCache();

    private Integer id;

    /**
     * Random for a new group and read from global_id for a loaded one; written on every save, and
     * unlike id it exists before the first save.
     */
    private final UUID globalId;
    /**
     * Both link sets are created with this group and are saved and deleted along with it; file
     * links start with the default file function.
     */
    private final QuestionGroupQuestionSet questionLink = new QuestionGroupQuestionSet(this);
    private final QuestionGroupFileSet fileLink = new QuestionGroupFileSet(this, QuestionGroupFileFunction.getDefault());

    private String label;
    private String content;

    public QuestionGroup(String label)
    {
        this.label = label;
        this.globalId = UUID.randomUUID();
    }

    private QuestionGroup(Integer id, String label, String content, UUID globalId)
    {
        this.id = id;
        this.label = label;
        this.content = content;
        this.globalId = globalId;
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

    public String getContent()
    {
        return content;
    }

    public void setContent(String content)
    {
        this.content = content;
    }

    public QuestionGroupQuestionSet getQuestionLink()
    {
        return questionLink;
    }

    public QuestionGroupFileSet getFileLink()
    {
        return fileLink;
    }

    /**
     * Returns null when no row has the id; such a miss is not cached, so a later call queries
     * again.
     */
    public static synchronized QuestionGroup findById(int id)
    {
        QuestionGroup g = instances.get(id);
        return g == null ? loadFromDatabase(id) : g;
    }

    private static synchronized QuestionGroup loadFromDatabase(int id)
    {
        QuestionGroup result = null;

        PreparedStatement stmt = null;
        ResultSet rslt = null;

        try {
            stmt = CadmsDB.getInstance().prepare("SELECT label, content, global_id FROM question_group WHERE id = ?");
            stmt.setInt(1, id);
            rslt = stmt.executeQuery();

            // Reads only the first row; the id is taken from the argument rather than from the
            // result.
            if (rslt.next()) {
                result = new QuestionGroup(id, rslt.getString("label"), rslt.getString("content"),
                        CadmsDB.getUuid(rslt, "global_id"));
                instances.put(result.getId(), result);
            }
        } catch (SQLException e) {
            logger.error("could not load question group instance id=" + id, e);
            // Logged and rethrown as SqlLoadingException, so a database failure is not mistaken
            // for a missing group.
            throw new SqlLoadingException(e);
        } finally {
            CadmsDB.getInstance().closeQuietly(rslt, stmt);
        }

        return result;
    }

    @Override
    public synchronized boolean save()
    {
        RecordSaver saver = new RecordSaver(this);
        saver.setValue(QuestionGroup.Column.LABEL, label);
        saver.setValue(QuestionGroup.Column.CONTENT, content);
        saver.setValue(QuestionGroup.Column.GLOBAL_ID, globalId);

        // The id comes from the saver, so a new group gets its id here and is cached under it
        // before its links are saved.
        this.id = saver.save();
        QuestionGroup.instances.put(id, this);

        // Both link sets are saved even if the first fails, since each result is kept separately;
        // the outcome of the group row itself is not part of the returned value.
        boolean allSavedFiles = fileLink.saveAll();
        boolean allSavedQuestions = questionLink.saveAll();

        return allSavedFiles && allSavedQuestions;
    }

    @Override
    public synchronized boolean delete()
    {
        if (id == null) {
            // never saved, so it is deleted
            return true;
        }
        // Links go before the group row, and each step runs whatever the earlier ones returned.
        boolean successQuestions = questionLink.commit(true);
        boolean successFiles = fileLink.deleteAll();
        boolean result = RecordDeleter.deleteItem(this);
        // The cache entry and the id are dropped even if deletion failed, so a second delete
        // returns true at once.
        QuestionGroup.instances.remove(id);
        this.id = null;
        return result && successQuestions && successFiles;
    }

    public static enum Column implements at.ixdavan.bauinf.db.util.Column {
        ID(Type.INTEGER),
        LABEL(Type.VARCHAR),
        CONTENT(Type.VARCHAR),
        GLOBAL_ID(Type.UUID);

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
            // Returns null rather than question_group; the static table field is used instead.
            return null;
        }
    }
}
