package at.ixdavan.bauinf.db.poi.question;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.mapping.PairMapping;
import at.ixdavan.bauinf.db.util.Column;
import at.ixdavan.bauinf.db.util.Table;

import java.util.List;
import java.util.Map;

/**
 * Database mapping between {@link Question}s and {@link QuestionFile}s.
 *
 */
public class QuestionQuestionFileRelation extends QuestionRelation<Question, QuestionFile, QuestionFileFunction> {

    /**
     * The table name, its id sequence, the column set and the key column must match the schema.
     */
    public static final Table table = new Table("question_question_file_intersect", "question_question_file_intersect_id_seq",
            QuestionQuestionFileRelation.Column.values(), QuestionQuestionFileRelation.Column.ID);
    private static final Map<Integer, PairMapping<Question, QuestionFile>> cache = CadmsDB.createCache();
    // instance used only to run the static lookups
    private static final QuestionQuestionFileRelation lookup = new QuestionQuestionFileRelation(null, null);

    /**
     * The relation starts with the default file function; change it later with setType.
     */
    public QuestionQuestionFileRelation(Question question, QuestionFile file) {
        super(question, file);
    }

    private QuestionQuestionFileRelation(Integer id, Integer primaryId, Integer secondaryId, int rank) {
        super(id, primaryId, secondaryId, rank);
    }

    @Override
    public final Table getTable() {
        return table;
    }

    @Override
    protected final QuestionQuestionFileRelation createMapping(Integer id, Integer primaryId, Integer secondaryId, int rank) {
        return new QuestionQuestionFileRelation(id, primaryId, secondaryId, rank);
    }

    @Override
    protected final Map<Integer, PairMapping<Question, QuestionFile>> getCache() {
        return cache;
    }

    @Override
    protected final Question loadPrimary(int id) {
      return Question.getById(id);
    }

    @Override
    protected final QuestionFile loadSecondary(int id) {
        return QuestionFile.getById(id);
    }

    @Override
    protected final Column getPrimaryColumn() {
        return QuestionQuestionFileRelation.Column.QUESTION_ID;
    }

    @Override
    protected final Column getSecondaryColumn() {
        return QuestionQuestionFileRelation.Column.QUESTION_FILE_ID;
    }

    @Override
    protected final Column getRankColumn() {
        return QuestionQuestionFileRelation.Column.ORDER_RANK;
    }

    /**
     * This maps the stored function id to its enum value and does no caching of its own.
     */
    @Override
    protected QuestionFileFunction createAndCache(int id) {
        return QuestionFileFunction.fromId(id);
    }

    @Override
    protected QuestionFileFunction defaultType() {
        return QuestionFileFunction.getDefault();
    }

    @Override
    protected Column getTypeColumn() {
        return QuestionQuestionFileRelation.Column.FUNCTION_ID;
    }

    public Question getQuestion() {
        return super.getPrimary();
    }

    @Override
    public QuestionFile getStore() {
        return super.getSecondary();
    }

    public static synchronized QuestionQuestionFileRelation findById(int id) {
        return (QuestionQuestionFileRelation) lookup.getOrLoad(id);
    }

    /**
     * At most one link is expected per question and file; null means they are not linked.
     */
    public static synchronized QuestionQuestionFileRelation find(Question question, QuestionFile questionFile) {
        List<?> related = lookup.findRelated(question, questionFile);
        assert related.size() < 2;
        return (related.size() > 0 ? (QuestionQuestionFileRelation) related.get(0) : null);
    }

    @SuppressWarnings("unchecked")
    public static synchronized List<QuestionQuestionFileRelation> findByQuestion(Question question) {
        // A null file matches every file, so this returns all files of the question.
        return (List<QuestionQuestionFileRelation>) lookup.findRelated(question, (QuestionFile) null);
    }

    @SuppressWarnings("unchecked")
    public static synchronized List<QuestionQuestionFileRelation> findByFile(QuestionFile questionFile) {
        // A null question matches every question, so this returns all questions that use the file.
        return (List<QuestionQuestionFileRelation>) lookup.findRelated((Question) null, questionFile);
    }

    /**
     * Columns of the table; values() gives the column layout used for INSERT.
     */
    public static enum Column implements at.ixdavan.bauinf.db.util.Column {
        ID(Type.INTEGER),
        QUESTION_ID(Type.ITEM_REF),
        QUESTION_FILE_ID(Type.ITEM_REF),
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

        @Override
        public Table getTable() {
            return null;
        }
    }
}
