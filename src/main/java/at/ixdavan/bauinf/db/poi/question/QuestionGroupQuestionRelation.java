/*
 * Persists the ordered membership of questions in question groups as rows of
 * question_group_question_intersect. Each row holds a group id, a question id and an order rank,
 * and has no function column. The class extends PairMapping directly and supplies the table,
 * cache, column layout and loaders for both ends. The static finders run through a lookup instance
 * with null ends and are synchronized on the class.
 */
package at.ixdavan.bauinf.db.poi.question;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.mapping.PairMapping;
import at.ixdavan.bauinf.db.util.Column;
import at.ixdavan.bauinf.db.util.Table;

import java.util.List;
import java.util.Map;

/**
 * Database mapping between {@link QuestionGroup}s and {@link Question}s.
 *
 */
public class QuestionGroupQuestionRelation extends PairMapping<QuestionGroup, Question> {

    /**
     * Column.values() gives the write layout, and ID is the key drawn from the named sequence.
     */
    public static final Table table = new Table("question_group_question_intersect", "question_group_question_intersect_id_seq",
            QuestionGroupQuestionRelation.Column.values(), QuestionGroupQuestionRelation.Column.ID);
    /**
     * Keyed by row id and exposed to PairMapping through getCache, so that getOrLoad and
     * findRelated share it.
     */
    private static final Map<Integer, PairMapping<QuestionGroup, Question>> cache = CadmsDB.createCache();
    // instance used only to run the static lookups
    private static final QuestionGroupQuestionRelation lookup = new QuestionGroupQuestionRelation(null, null);

    /**
     * The rank is left to whatever PairMapping assigns by default.
     */
    public QuestionGroupQuestionRelation(QuestionGroup questionGroup, Question question) {
        super(questionGroup, question);
    }

    /**
     * Sets the question's position within the group explicitly; it is stored in ORDER_RANK.
     */
    public QuestionGroupQuestionRelation(QuestionGroup questionGroup, Question question, int rank) {
        super(questionGroup, question, rank);
    }


    /**
     * Used only by createMapping to rebuild a row read from the database, with ids in place of
     * loaded objects.
     */
    private QuestionGroupQuestionRelation(Integer id, Integer primaryId, Integer secondaryId, int rank) {
        super(id, primaryId, secondaryId, rank);
    }

    @Override
    public final Table getTable() {
        return table;
    }

    @Override
    protected final QuestionGroupQuestionRelation createMapping(Integer id, Integer primaryId, Integer secondaryId, int rank) {
        return new QuestionGroupQuestionRelation(id, primaryId, secondaryId, rank);
    }

    @Override
    protected final Map<Integer, PairMapping<QuestionGroup, Question>> getCache() {
        return cache;
    }

    @Override
    protected final QuestionGroup loadPrimary(int id) {
        // Turns the stored group id back into a QuestionGroup.
        return QuestionGroup.findById(id);
    }

    @Override
    protected final Question loadSecondary(int id) {
        // Turns the stored question id back into a Question.
        return Question.getById(id);
    }

    @Override
    protected final Column getPrimaryColumn() {
        return QuestionGroupQuestionRelation.Column.QUESTION_GROUP_ID;
    }

    @Override
    protected final Column getSecondaryColumn() {
        return QuestionGroupQuestionRelation.Column.QUESTION_ID;
    }

    @Override
    protected final Column getRankColumn() {
        return QuestionGroupQuestionRelation.Column.ORDER_RANK;
    }

    public QuestionGroup getQuestionGroup() {
        return super.getPrimary();
    }

    public Question getQuestion() {
        return super.getSecondary();
    }

    /**
     * Fetches the link with this row id from the cache or the database.
     */
    public static synchronized QuestionGroupQuestionRelation findById(int id) {
        return (QuestionGroupQuestionRelation) lookup.getOrLoad(id);
    }

    /**
     * A group and question pair should appear at most once; the assert only runs with assertions
     * enabled, and no match gives null.
     */
    public static synchronized QuestionGroupQuestionRelation find(QuestionGroup questionGroup, Question question) {
        List<?> related = lookup.findRelated(questionGroup, question);
        assert related.size() < 2;
        return (related.size() > 0 ? (QuestionGroupQuestionRelation) related.get(0) : null);
    }

    @SuppressWarnings("unchecked")
    public static synchronized List<QuestionGroupQuestionRelation> findByGroup(QuestionGroup questionGroup) {
        // Null on the question side leaves the group as the only criterion; the unchecked cast
        // narrows the base-type list.
        return (List<QuestionGroupQuestionRelation>) lookup.findRelated(questionGroup, (Question) null);
    }

    @SuppressWarnings("unchecked")
    public static synchronized List<QuestionGroupQuestionRelation> findByQuestion(Question question) {
        // Null on the group side, so the search is made by question alone.
        return (List<QuestionGroupQuestionRelation>) lookup.findRelated((QuestionGroup) null, question);
    }

    /**
     * Columns of the table; values() gives the column layout used for INSERT.
     */
    public static enum Column implements at.ixdavan.bauinf.db.util.Column {
        ID(Type.INTEGER),
        QUESTION_GROUP_ID(Type.ITEM_REF),
        QUESTION_ID(Type.ITEM_REF),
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
         * Returns null; the table is reached through the static table field.
         */
        @Override
        public Table getTable() {
            return null;
        }
    }
}
