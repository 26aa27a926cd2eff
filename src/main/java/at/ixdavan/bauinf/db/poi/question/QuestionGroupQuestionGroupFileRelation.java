/*
 * Persists each link between a question group and a question group file as a row of
 * question_group_question_group_file_intersect, holding both ids, a function id and an order rank.
 * QuestionRelation and PairMapping do the generic work. This class supplies the table, cache,
 * column layout, loaders for both ends, and conversion between function ids and
 * QuestionGroupFileFunction values. The static finders all delegate to one lookup instance built
 * with null ends and are synchronized on the class, so lookups through them run one at a time.
 */
package at.ixdavan.bauinf.db.poi.question;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.mapping.PairMapping;
import at.ixdavan.bauinf.db.util.Column;
import at.ixdavan.bauinf.db.util.Table;

import java.util.List;
import java.util.Map;

/**
 * Database mapping between {@link QuestionGroup}s and {@link QuestionGroupFile}s.
 *
 */
public class QuestionGroupQuestionGroupFileRelation extends QuestionRelation<QuestionGroup, QuestionGroupFile, QuestionGroupFileFunction> {

    /**
     * Column.values() fixes the column order used for writes, and ID is the key filled from the
     * named sequence.
     */
    public static final Table table = new Table("question_group_question_group_file_intersect", "question_group_question_group_file_intersect_id_seq",
            QuestionGroupQuestionGroupFileRelation.Column.values(), QuestionGroupQuestionGroupFileRelation.Column.ID);
    /**
     * Keyed by row id and handed to the base class through getCache; getOrLoad and findRelated
     * work against it.
     */
    private static final Map<Integer, PairMapping<QuestionGroup, QuestionGroupFile>> cache = CadmsDB.createCache();
    // instance used only to run the static lookups
    private static final QuestionGroupQuestionGroupFileRelation lookup = new QuestionGroupQuestionGroupFileRelation(null, null);

    /**
     * Creates an unsaved link; its function starts as defaultType, which the field initializer in
     * QuestionRelation sets.
     */
    protected QuestionGroupQuestionGroupFileRelation(QuestionGroup primary, QuestionGroupFile secondary) {
        super(primary, secondary);
    }

    /**
     * Rebuilds a stored row for createMapping; the result handler in QuestionRelation fills in the
     * function afterwards from FUNCTION_ID.
     */
    private QuestionGroupQuestionGroupFileRelation(Integer id, Integer primaryId, Integer secondaryId, int rank) {
        super(id, primaryId, secondaryId, rank);
    }

    @Override
    public final Table getTable() {
        return table;
    }

    @Override
    protected final QuestionGroupQuestionGroupFileRelation createMapping(Integer id, Integer primaryId, Integer secondaryId, int rank) {
        return new QuestionGroupQuestionGroupFileRelation(id, primaryId, secondaryId, rank);
    }

    @Override
    protected final Map<Integer, PairMapping<QuestionGroup, QuestionGroupFile>> getCache() {
        return cache;
    }

    @Override
    protected final QuestionGroup loadPrimary(int id) {
        // Resolves the stored group id back to its QuestionGroup.
        return QuestionGroup.findById(id);
    }

    @Override
    protected final QuestionGroupFile loadSecondary(int id) {
        // Resolves the stored file id back to its QuestionGroupFile.
        return QuestionGroupFile.getById(id);
    }

    @Override
    protected final Column getPrimaryColumn() {
        return QuestionGroupQuestionGroupFileRelation.Column.QUESTION_GROUP_ID;
    }

    @Override
    protected final Column getSecondaryColumn() {
        return QuestionGroupQuestionGroupFileRelation.Column.QUESTION_GROUP_FILE_ID;
    }

    @Override
    protected final Column getRankColumn() {
        return QuestionGroupQuestionGroupFileRelation.Column.ORDER_RANK;
    }

    /**
     * Called by the result handler for each loaded row to turn the integer in FUNCTION_ID into a
     * QuestionGroupFileFunction.
     */
    @Override
    protected QuestionGroupFileFunction createAndCache(int id) {
        return QuestionGroupFileFunction.fromId(id);
    }

    /**
     * Runs from a superclass field initializer before this object's own constructor body, so it
     * must not read instance fields.
     */
    @Override
    protected QuestionGroupFileFunction defaultType() {
        return QuestionGroupFileFunction.getDefault();
    }

    /**
     * getExtraValues writes the function's element into this column on save, and the result
     * handler reads it back on load.
     */
    @Override
    protected Column getTypeColumn() {
        return QuestionGroupQuestionGroupFileRelation.Column.FUNCTION_ID;
    }

    public QuestionGroup getQuestionGroup() {
        return super.getPrimary();
    }

    @Override
    public QuestionGroupFile getStore() {
        return super.getSecondary();
    }

    /**
     * Returns the link with this row id through the shared cache or a database load.
     */
    public static synchronized QuestionGroupQuestionGroupFileRelation findById(int id) {
        return (QuestionGroupQuestionGroupFileRelation) lookup.getOrLoad(id);
    }

    /**
     * Expects at most one link per group and file pair; the assert checks this only when
     * assertions are enabled, and an empty result gives null.
     */
    public static synchronized QuestionGroupQuestionGroupFileRelation find(QuestionGroup questionGroup, QuestionGroupFile questionGroupFile) {
        List<?> related = lookup.findRelated(questionGroup, questionGroupFile);
        assert related.size() < 2;
        return (related.size() > 0 ? (QuestionGroupQuestionGroupFileRelation) related.get(0) : null);
    }

    /**
     * Passes null for the file side so the search is made by group alone; the cast is unchecked
     * because findRelated returns a list of the base type.
     */
    @SuppressWarnings("unchecked")
    public static synchronized List<QuestionGroupQuestionGroupFileRelation> findByGroup(QuestionGroup questionGroup) {
        return (List<QuestionGroupQuestionGroupFileRelation>) lookup.findRelated(questionGroup, (QuestionGroupFile) null);
    }

    /**
     * The mirror of findByGroup: null for the group side and the file as the only criterion.
     */
    @SuppressWarnings("unchecked")
    public static synchronized List<QuestionGroupQuestionGroupFileRelation> findByFile(QuestionGroupFile questionGroupFile) {
        return (List<QuestionGroupQuestionGroupFileRelation>) lookup.findRelated((QuestionGroup) null, questionGroupFile);
    }

    /**
     * Columns of the table; values() gives the column layout used for INSERT.
     */
    public static enum Column implements at.ixdavan.bauinf.db.util.Column {
        ID(Type.INTEGER),
        QUESTION_GROUP_ID(Type.ITEM_REF),
        QUESTION_GROUP_FILE_ID(Type.ITEM_REF),
        FUNCTION_ID(Type.ITEM_REF),
        ORDER_RANK(Type.INTEGER);

        private final Type type;

        private Column(final Type type) {
            this.type = type;
        }

        @Override
        public Type getType() {
            return type;
        }

        /**
         * Columns carry no reference to their table; the link to the table goes through the static
         * table field instead.
         */
        @Override
        public Table getTable() {
            return null;
        }
    }
}
