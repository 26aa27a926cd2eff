/*
 * Ties one QuestionGroup to its QuestionGroupFile items through the generic QuestionItemSet, which
 * is given a QuestionGroupFileFunction at construction. The two overrides supply the
 * record-specific steps: reading stored group-file relations and building new ones.
 */
package at.ixdavan.bauinf.db.poi.question;

import java.util.List;

/**
 * This class manages the relation between {@linkplain QuestionGroup question groups} and
 * {@linkplain QuestionGroupFile files}.
 */
public class QuestionGroupFileSet extends QuestionItemSet<QuestionGroup, QuestionGroupQuestionGroupFileRelation,
		QuestionGroupFile, QuestionGroupFileFunction> {
	public QuestionGroupFileSet(QuestionGroup group, QuestionGroupFileFunction function) {
		super(group, null, function);
	}
	
	@Override
	protected List<QuestionGroupQuestionGroupFileRelation> loadRelated(QuestionGroup primary) {
		// Fetches the stored relation records for this group, one per linked file.
		return QuestionGroupQuestionGroupFileRelation.findByGroup(primary);
	}
	
	@Override
	protected QuestionGroupQuestionGroupFileRelation createRelated(QuestionGroup primary, QuestionGroupFile related) {
		// Builds a new relation object for the given group and file pair.
		return new QuestionGroupQuestionGroupFileRelation(primary, related);
	}
}
