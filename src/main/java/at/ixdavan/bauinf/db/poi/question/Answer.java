/*
 * Maps rows of the answer table to Answer objects and back, keeping loaded and saved instances in
 * a class-wide cache keyed by database id. findById serves from that cache and falls back to
 * loadById, which reads the row, resolves type and group, and caches the new instance; findByGroup
 * builds on findById. save writes the row through RecordSaver, records the returned id and then
 * saves the attached file set, while delete removes the files, then the row, and drops the cache
 * entry. The cache is what lets DatabaseObject.equals treat only identical instances as equal.
 */
package at.ixdavan.bauinf.db.poi.question;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.poi.DatabaseObject;
import at.ixdavan.bauinf.db.util.IdQuery;
import at.ixdavan.bauinf.db.util.RecordDeleter;
import at.ixdavan.bauinf.db.util.RecordSaver;
import at.ixdavan.bauinf.db.util.ResultSetReader;
import at.ixdavan.bauinf.db.util.Table;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * A possible answer entry, which can belong to an {@link AnswerGroup}.
 */
public class Answer extends DatabaseObject implements ItemSetHolder {

    private static final Logger LOG;

    static {
        LOG = Logger.getLogger(Answer.class);
    }

    /**

     * Columns of the table; values() gives the column layout used for INSERT.

     */

    public static enum Column implements at.ixdavan.bauinf.db.util.Column {

        ID(Type.INTEGER),

        ANSWER_TYPE_ID(Type.ITEM_REF),

        ANSWER_GROUP_ID(Type.ITEM_REF),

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

    public static final Table TABLE = new Table("answer", "answer_id_seq", Column.values(), Column.ID);

    /**
     * Id to instance map; each persisted answer is meant to appear once so repeated lookups return
     * the same object.
     */
    private static final Map<Integer, Answer> CACHE = CadmsDB.createCache();

    /**
     * Random for new answers and read from global_id for loaded ones; it never changes afterwards.
     */
    private final UUID globalId;
    private final AnswerType type;
    /**
     * File set of this answer, created with the default function IMAGE_AFTER_TEXT; it is saved
     * after the row in save() and deleted before the row in delete().
     */
    private final AnswerFileSet files = new AnswerFileSet(this, AnswerFileFunction.defaultFunction());
    /**
     * Null until the first save and again after delete.
     */
    private Integer databaseId;
    private String content = "";
    private AnswerGroup group;

    @Override
    public QuestionItemSet getItemSet() {
        return getFiles();
    }

    /**
     * Used by loadById with an existing id, and by the public constructors with a null id and a
     * fresh UUID.
     */
    private Answer(Integer databaseId, UUID globalId, AnswerType type, String content, AnswerGroup group) {
        this.databaseId = databaseId;
        this.globalId = globalId;
        this.type = type;
        this.content = content;
        this.group = group;
    }

    /**
     * Creates an unsaved answer with empty content and no group.
     */
    public Answer(AnswerType type) {
        this(type, "", null);
    }

    public Answer(AnswerType type, String content, AnswerGroup group) {
        this(null, UUID.randomUUID(), type, content, group);
    }

    @Override
    public Table getTable() {
        return TABLE;
    }

    @Override
    public Integer getId() {
        return databaseId;
    }

    public AnswerType getType() {
        return type;
    }

    public UUID getGlobalId() {
        return globalId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        assert content != null;
        this.content = content;
    }

    public AnswerGroup getGroup() {
        return group;
    }

    public void setGroup(AnswerGroup group) {
        this.group = group;
    }

    /**
     * False when this answer has no group; otherwise the argument's equals decides, so the
     * argument must not be null in that case.
     */
    public boolean belongsTo(AnswerGroup group) {
        return this.group != null && group.equals(this.group);
    }

    public AnswerFileSet getFiles() {
        return files;
    }

    /**
     * Cache first; on a miss loadById reads the row, and null is returned if no row has that id.
     */
    public static synchronized Answer findById(int id) {
        Answer ret = CACHE.get(id);
        if (ret == null) {
            ret = loadById(id);
        }
        return ret;
    }

    /**
     * The group must already have an id, or hasId throws NullPointerException; each found id goes
     * through findById, so cached instances are reused.
     */
    public static synchronized List<Answer> findByGroup(AnswerGroup group) {
        hasId(group, true);
        final List<Answer> ret = new ArrayList<Answer>();
        for (int id : IdQuery.findIds(TABLE, Column.ANSWER_GROUP_ID, group)) {
            ret.add(Answer.findById(id));
        }
        return ret;
    }

    /**
     * Because findById and loadById both hold the class lock, two concurrent findById misses for
     * the same id cannot both build an instance.
     */
    private static synchronized Answer loadById(int id) {
        Answer ret = null;
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            ps = CadmsDB.getInstance().prepare(
                            "SELECT answer_type_id, answer_group_id, global_id, content FROM answer WHERE id = ?");
            ps.setInt(1, id);
            rs = ps.executeQuery();
            // No matching row leaves ret null; a null answer_group_id yields an answer without a
            // group.
            if (rs.next()) {
                AnswerType type = AnswerType.fromId(rs.getInt("answer_type_id"));
                Integer groupId = ResultSetReader.getInteger(rs, "answer_group_id");
                AnswerGroup group = groupId != null ? AnswerGroup.getById(groupId) : null;
                UUID globalId = CadmsDB.getUuid(rs, "global_id");
                ret = new Answer(id, globalId, type, rs.getString("content"), group);
                CACHE.put(ret.getId(), ret);
            }
        } catch (SQLException ex) {
            String msg = "could not load answer instance id=" + id;
            LOG.error(msg, ex);
            // SQL errors are logged and rethrown as SqlLoadingException; the finally block closes
            // the result set and statement in either case.
            throw new SqlLoadingException(ex);
        } finally {
            CadmsDB.getInstance().closeQuietly(rs, ps);
        }
        return ret;
    }

    @Override
    public synchronized boolean save() {
        RecordSaver saver = new RecordSaver(this);
        saver.setValue(Column.ANSWER_TYPE_ID, getType().getDbImpl());
        saver.setValue(Column.ANSWER_GROUP_ID, getGroup());
        saver.setValue(Column.GLOBAL_ID, getGlobalId());
        saver.setValue(Column.CONTENT, content);

        // The returned id replaces databaseId, so a new answer gets its id here; the answer is
        // cached before its files are saved, and the method's result reflects only
        // files.saveAll().
        this.databaseId = saver.save();

        CACHE.put(databaseId, this);
        return files.saveAll();
    }

    @Override
    public synchronized boolean delete() {
        // An answer that was never saved counts as deleted, with nothing to do.
        boolean deleted = this.databaseId == null;
        if (!deleted) {
            // The files are deleted (the set's save() deletes them) before the answer row is
            // deleted; the result combines both steps.
            deleted = files.deleteAll();

            deleted = RecordDeleter.deleteItem(this) && deleted;

            // Cache entry and id are cleared even when a deletion step reported failure, so the
            // answer afterwards looks unsaved.
            CACHE.remove(this.databaseId);
            this.databaseId = null;
        }
        return deleted;
    }

}
