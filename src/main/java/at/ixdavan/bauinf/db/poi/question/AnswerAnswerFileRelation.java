/*
 * Links answers to answer files through rows of answer_answer_file_intersect, each row carrying an
 * answer id, a file id, a file function and an order rank. Column choices and the loaders for both
 * sides and for the function are supplied to QuestionRelation through overrides, and new mappings
 * are built by newInstance from row values. The static finders run on one shared FACTORY instance
 * without answer or file, whose inherited getOrLoad and findRelated work against the class-wide
 * CACHE.
 */
package at.ixdavan.bauinf.db.poi.question;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.mapping.AbstractFileStore;
import at.ixdavan.bauinf.db.mapping.HasElement;
import at.ixdavan.bauinf.db.mapping.PairMapping;
import at.ixdavan.bauinf.db.poi.DatabaseItem;
import at.ixdavan.bauinf.db.util.Table;

import java.util.List;
import java.util.Map;

/**
 * Knows the order of answer files.
 */
public class AnswerAnswerFileRelation extends QuestionRelation<Answer, AnswerFile, AnswerFileFunction> {

    /**
     * Columns of the table; values() gives the column layout used for INSERT.
     */
    public static enum Column implements at.ixdavan.bauinf.db.util.Column {
        ID(Type.INTEGER),
        ANSWER_ID(Type.ITEM_REF),
        ANSWER_FILE_ID(Type.ITEM_REF),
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

    public static final Table TABLE = new Table("answer_answer_file_intersect",
                    "answer_answer_file_intersect_id_seq", Column.values(), Column.ID);

    /**
     * Shared by all instances, FACTORY included, since getCache returns this one map.
     */
    private static final Map<Integer, PairMapping<Answer, AnswerFile>> CACHE = CadmsDB.createCache();

    /**
     * Has null answer and file; the static finders use it to reach the inherited instance methods
     * getOrLoad and findRelated.
     */
    private static final AnswerAnswerFileRelation FACTORY = new AnswerAnswerFileRelation(null, null);

    protected AnswerAnswerFileRelation(Answer owner, AnswerFile details) {
        super(owner, details);
    }

    /**
     * Builds a relation from stored values: row id, answer id, file id and order rank.
     */
    private AnswerAnswerFileRelation(Integer id, Integer onePkId, Integer detailsId, int orderRank) {
        super(id, onePkId, detailsId, orderRank);
    }

    /**
     * Turns loaded row values into a mapping of this class via newInstance, which the casts in the
     * static finders depend on.
     */
    @Override
    protected PairMapping createMapping(Integer id, Integer onePkId, Integer detailsId, int orderRank) {
        return newInstance(id, onePkId, detailsId, orderRank);
    }

    @Override
    public final Table getTable() {
        return TABLE;
    }

    protected final AnswerAnswerFileRelation newInstance(
                    Integer id, Integer onePkId, Integer detailsId, int orderRank) {
        return new AnswerAnswerFileRelation(id, onePkId, detailsId, orderRank);
    }

    @Override
    protected final Map<Integer, PairMapping<Answer, AnswerFile>> getCache() {
        return CACHE;
    }

    /**
     * The answer side resolves through Answer.findById, so cached answers are reused; the file
     * side resolves through AnswerFile.getById.
     */
    @Override
    protected Answer loadPrimary(int id) {
        return loadAnswer(id);
    }

    @Override
    protected AnswerFile loadSecondary(int id) {
        return loadFile(id);
    }

    protected final Answer loadAnswer(int id) {
        return Answer.findById(id);
    }

    protected final AnswerFile loadFile(int id) {
        return AnswerFile.getById(id);
    }

    @Override
    protected final at.ixdavan.bauinf.db.util.Column getPrimaryColumn() {
        return Column.ANSWER_ID;
    }

    @Override
    protected final at.ixdavan.bauinf.db.util.Column getSecondaryColumn() {
        return Column.ANSWER_FILE_ID;
    }

    @Override
    protected final at.ixdavan.bauinf.db.util.Column getRankColumn() {
        return Column.ORDER_RANK;
    }

    /**
     * Maps the stored function id with AnswerFileFunction.fromDatabaseId, which throws
     * RuntimeException for an id no constant holds, for example 2.
     */
    @Override
    protected AnswerFileFunction createAndCache(int id) {
        return loadFunction(id);
    }

    protected AnswerFileFunction loadFunction(int id) {
        return AnswerFileFunction.fromDatabaseId(id);
    }

    /**
     * Returns IMAGE_AFTER_TEXT, the same default the answer's file set is created with.
     */
    @Override
    protected AnswerFileFunction defaultType() {
        return defaultFunction();
    }

    protected AnswerFileFunction defaultFunction() {
        return AnswerFileFunction.defaultFunction();
    }

    @Override
    protected at.ixdavan.bauinf.db.util.Column getTypeColumn() {
        return Column.FUNCTION_ID;
    }

    /**
     * The store of this relation is its answer file.
     */
    @Override
    public AnswerFile getStore() {
        return getFile();
    }

    public Answer getAnswer() {
        return super.getPrimary();
    }

    public AnswerFile getFile() {
        return super.getSecondary();
    }

    public static synchronized AnswerAnswerFileRelation findById(int id) {
        return (AnswerAnswerFileRelation)FACTORY.getOrLoad(id);
    }

    /**
     * At most one row is expected per answer and file pair; that row is returned, or null when
     * none exists.
     */
    public static synchronized AnswerAnswerFileRelation findByAnswerAndFile(Answer answer, AnswerFile file) {
        List<?> results = FACTORY.findRelated(answer, file);
        assert results.size() < 2;
        return (AnswerAnswerFileRelation)(results.size() > 0 ? results.get(0) : null);
    }

    /**
     * The cast on null selects the findRelated overload taking an Answer and an AnswerFile; the
     * unchecked result cast holds because createMapping only builds instances of this class.
     */
    public static synchronized List<AnswerAnswerFileRelation> findByAnswer(Answer answer) {
        return (List<AnswerAnswerFileRelation>)FACTORY.findRelated(answer, (AnswerFile)null);
    }

    public static synchronized List<AnswerAnswerFileRelation> findByFile(AnswerFile file) {
        return (List<AnswerAnswerFileRelation>)FACTORY.findRelated((Answer)null, file);
    }

}
