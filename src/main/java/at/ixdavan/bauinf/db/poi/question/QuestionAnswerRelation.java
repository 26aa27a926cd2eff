/*
 * Maps a Question to an Answer as a ranked row of question_answer_intersect that carries an extra
 * correct flag. Through its overrides the class hands PairMapping the table, the column roles, the
 * cache and the loaders for both sides. getExtraValues adds the flag when a row is written, and
 * the row handler reads it back when a row is loaded. A shared instance with no question or answer
 * serves findByQuestion.
 */
package at.ixdavan.bauinf.db.poi.question;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.mapping.MappingRowHandler;
import at.ixdavan.bauinf.db.mapping.PairMapping;
import at.ixdavan.bauinf.db.util.Column;
import at.ixdavan.bauinf.db.util.Table;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Links an {@link Answer} to a {@link Question}, ranked, and tells whether it is a correct answer.
 */
public class QuestionAnswerRelation extends PairMapping<Question, Answer> {

    /**
     * Names the table and its id sequence, lists all columns and marks ID as the key.
     */
    public static final Table table = new Table("question_answer_intersect", "question_answer_intersect_id_seq",
            QuestionAnswerRelation.Column.values(), QuestionAnswerRelation.Column.ID);
    /**
     * One cache shared by every relation of this type, handed out through getCache.
     */
    private static final Map<Integer, PairMapping<Question, Answer>> cache = CadmsDB.createCache();
    // instance used only to run the static lookups
    private static final QuestionAnswerRelation lookup = new QuestionAnswerRelation(null, null);

    /**
     * Not part of the pair: written through getExtraValues, read back by the row handler, and
     * false until set or loaded.
     */
    private boolean correct;

    public QuestionAnswerRelation(Question question, Answer answer) {
        super(question, answer);
    }

    /**
     * Used only by createMapping to build instances from ids and a rank.
     */
    private QuestionAnswerRelation(Integer id, Integer questionId, Integer answerId, int rank) {
        super(id, questionId, answerId, rank);
    }

    public boolean isCorrect() {
        return correct;
    }

    public void setCorrect(boolean correct) {
        this.correct = correct;
    }

    @Override
    public final Table getTable() {
        return table;
    }

    @Override
    protected final QuestionAnswerRelation createMapping(Integer id, Integer questionId, Integer answerId, int rank) {
        return new QuestionAnswerRelation(id, questionId, answerId, rank);
    }

    @Override
    protected final Map<Integer, PairMapping<Question, Answer>> getCache() {
        return cache;
    }

    @Override
    protected final Question loadPrimary(int id) {
        return Question.getById(id);
    }

    @Override
    protected final Answer loadSecondary(int id) {
        return Answer.findById(id);
    }

    /**
     * QUESTION_ID is the primary side and ANSWER_ID the secondary, matching the Question, Answer
     * order of the type parameters.
     */
    @Override
    protected final Column getPrimaryColumn() {
        return QuestionAnswerRelation.Column.QUESTION_ID;
    }

    @Override
    protected final Column getSecondaryColumn() {
        return QuestionAnswerRelation.Column.ANSWER_ID;
    }

    @Override
    protected final Column getRankColumn() {
        return QuestionAnswerRelation.Column.ORDER_RANK;
    }

    @Override
    protected Map<Column, Object> getExtraValues() {
        // A new map on each call, holding only IS_CORRECT with the current flag.
        Map<Column, Object> res = new HashMap<Column, Object>();
        res.put(QuestionAnswerRelation.Column.IS_CORRECT, correct);
        return res;
    }

    @Override
    protected MappingRowHandler newResultHandler() {
        return new MappingRowHandler(this) {
            @Override
            public boolean visit(ResultSet r) throws SQLException {
                // The base handler runs first, and the flag is read only when it returns true. The
                // column label is the enum name IS_CORRECT, because Column does not override
                // toString.
                boolean res = super.visit(r);
                if (res) {
                    ((QuestionAnswerRelation) getResult()).correct = r.getBoolean(QuestionAnswerRelation.Column.IS_CORRECT.toString());
                }
                return res;
            }
        };
    }

    /**
     * Static and synchronized because every call goes through the one shared lookup instance; the
     * cast narrows the list that findRelated returns.
     */
    @SuppressWarnings("unchecked")
    public static synchronized List<QuestionAnswerRelation> findByQuestion(Question question) {
        // A null answer matches every answer, so this returns all answers of the question.
        return (List<QuestionAnswerRelation>) lookup.findRelated(question, (Answer) null);
    }

    public static enum Column implements at.ixdavan.bauinf.db.util.Column {
        ID(Type.INTEGER),
        QUESTION_ID(Type.ITEM_REF),
        ANSWER_ID(Type.ITEM_REF),
        IS_CORRECT(Type.BOOLEAN),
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
            // Returns null rather than question_answer_intersect; the table is held in the static
            // field instead.
            return null;
        }
    }
}
