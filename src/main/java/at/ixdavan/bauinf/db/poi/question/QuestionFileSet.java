/*
 * Ties one Question to its QuestionFile items through the generic QuestionItemSet, which is given
 * a QuestionFileFunction at construction. The two overrides supply the record-specific steps:
 * reading stored question-file relations and building new ones.
 */
package at.ixdavan.bauinf.db.poi.question;

import java.util.List;

/**
 * This class manages the relation between {@linkplain Question questions} and {@linkplain QuestionFile
 * files}.
 */
public class QuestionFileSet extends QuestionItemSet<Question, QuestionQuestionFileRelation, QuestionFile,
		QuestionFileFunction> {
	public QuestionFileSet(Question question, QuestionFileFunction function) {
		super(question, null, function);
	}
	
	@Override
	protected List<QuestionQuestionFileRelation> loadRelated(Question primary) {
		// Fetches the stored relation records for this question, one per linked file.
		return QuestionQuestionFileRelation.findByQuestion(primary);
	}
	
	@Override
	protected QuestionQuestionFileRelation createRelated(Question primary, QuestionFile related) {
		return new QuestionQuestionFileRelation(primary, related);
	}
}
