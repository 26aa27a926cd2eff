/*
 * Represents a question row with a fixed type, a UUID global id and editable text, and owns an
 * answer set and a file-function set tied to it. getById answers from a shared per-id cache and
 * otherwise loads the row and caches it. save always writes the row through RecordSaver, caches
 * the object under the returned id and then saves both sets. delete commits the answers, deletes
 * the file functions and then deletes the row. The combined result of these steps is what save and
 * delete return.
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

public class Question extends DatabaseObject implements ItemSetHolder
{
    private static final Logger logger = Logger.getLogger(Question.class);

    public static final Table table = new Table("question", "question_id_seq",
            Question.Column.values(), Question.Column.ID);
    private static final Map<Integer, Question> instances = CadmsDB.createCache();

    private Integer id;

    private final QuestionType type;
    /**
     * A new question gets a random UUID, while a loaded one keeps the value stored in the row. It
     * never changes after construction.
     */
    private final UUID globalId;
    /**
     * Both sets are built for every instance, loaded ones included, with this question as their
     * owner. The file set also gets the default function from QuestionFileFunction.
     */
    private final QuestionAnswerSet answers = new QuestionAnswerSet(this);
    private final QuestionFileSet fileFunctions = new QuestionFileSet(this, QuestionFileFunction.getDefault());

    private String content;

    public Question(QuestionType type)
    {
        this.type = type;
        this.globalId = UUID.randomUUID();
    }

    private Question(Integer id, QuestionType type, UUID globalId, String content)
    {
        this.id = id;
        this.type = type;
        this.globalId = globalId;
        this.content = content;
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

    public QuestionType getType()
    {
        return type;
    }

    public UUID getGlobalId()
    {
        return globalId;
    }

    public String getContent()
    {
        return content;
    }

    public void setContent(String content)
    {
        this.content = content;
    }

    public QuestionAnswerSet getAnswers()
    {
        return answers;
    }

    public QuestionFileSet getFileFunctions()
    {
        return fileFunctions;
    }

    /**
     * The ItemSetHolder view is the file-function set, not the answer set.
     */
    @Override
    public QuestionItemSet getItemSet()
    {
        return getFileFunctions();
    }

    public static synchronized Question getById(int id)
    {
        Question q = instances.get(id);
        return q == null ? loadFromDatabase(id) : q;
    }

    private static synchronized Question loadFromDatabase(int id)
    {
        Question result = null;

        PreparedStatement stmt = null;
        ResultSet rslt = null;

        try {
            stmt = CadmsDB.getInstance().prepare("SELECT question_type_id, global_id, content FROM question WHERE id = ?");
            stmt.setInt(1, id);
            rslt = stmt.executeQuery();

            if (rslt.next()) {
                // The stored type id is mapped back to a QuestionType, and the global id is read
                // through CadmsDB.getUuid.
                QuestionType type = QuestionType.fromDatabaseId(rslt.getInt("question_type_id"));
                UUID globalId = CadmsDB.getUuid(rslt, "global_id");
                String content = rslt.getString("content");

                result = new Question(id, type, globalId, content);
                instances.put(result.getId(), result);
            }
        } catch (SQLException e) {
            logger.error("could not load question instance id=" + id, e);
            throw new SqlLoadingException(e);
        } finally {
            CadmsDB.getInstance().closeQuietly(rslt, stmt);
        }

        return result;
    }

    @Override
    public synchronized boolean save()
    {
        // Unlike AnswerGroup there is no modified check, so every call writes the row.
        RecordSaver saver = new RecordSaver(this);
        saver.setValue(Question.Column.QUESTION_TYPE_ID, type.getElement());
        saver.setValue(Question.Column.GLOBAL_ID, globalId);
        saver.setValue(Question.Column.CONTENT, content);

        this.id = saver.save();
        // The id is assigned and cached before either set is saved.
        Question.instances.put(id, this);

        // Both sets are saved (saveAll() saves them; deleteAll() would delete them) so that one failing
        // does not stop the other being saved.
        boolean allSavedFiles = fileFunctions.saveAll();
        boolean allSavedAnswers = answers.saveAll();

        return allSavedFiles && allSavedAnswers;
    }

    public boolean validate(boolean acceptExampleAnswer)
    {
        return true;
    }

    @Override
    public synchronized boolean delete()
    {
        // Plain delete passes false as acceptExampleAnswer to answers.commit.
        return deleteRecursive(false);
    }

    public synchronized boolean deleteRecursive(boolean acceptExampleAnswer)
    {
        boolean result;

        if (id == null) {
            // never saved, so it is deleted
            result = true;
        } else {
            result = false;
        }

        if (!result) {
            // Answers are committed and file functions deleted before the row itself. Example: if
            // the row delete succeeds but commit returns false, the method returns false, yet the
            // cache entry and id are already cleared.
            boolean successAnswers = answers.commit(acceptExampleAnswer);
            boolean deletedFiles = fileFunctions.deleteAll();
            result = RecordDeleter.deleteItem(this);
            // Removal from the cache and clearing the id happen whatever the three results were.
            Question.instances.remove(id);
            this.id = null;

            result = result && successAnswers && deletedFiles;
        }

        return result;
    }

    /**
     * Columns of the table; values() gives the column layout used for INSERT.
     */
    public static enum Column implements at.ixdavan.bauinf.db.util.Column {
        ID(Type.INTEGER),
        QUESTION_TYPE_ID(Type.ITEM_REF),
        GLOBAL_ID(Type.UUID),
        CONTENT(Type.VARCHAR);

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
