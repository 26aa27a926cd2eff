package at.ixdavan.bauinf.db.poi.question;

import at.ixdavan.bauinf.db.mapping.OneToManyItemSet;

import java.util.List;

/**
 * Manages the relationship between {@linkplain Question questions} and {@linkplain QuestionGroup question
 * groups}.
 */
public class QuestionGroupQuestionSet extends
		OneToManyItemSet<QuestionGroup, QuestionGroupQuestionRelation, Question> {
	
	public QuestionGroupQuestionSet(QuestionGroup primary) {
		super(primary, null);
	}
	
	@Override
	protected List<QuestionGroupQuestionRelation> loadRelated(QuestionGroup primary) {
		return QuestionGroupQuestionRelation.findByGroup(primary);
	}
	
	@Override
	protected QuestionGroupQuestionRelation createRelated(QuestionGroup primary, Question related) {
		return new QuestionGroupQuestionRelation(primary, related);
	}
	
	/**
	 * Commits this set like {@link #commit(boolean)}. If {@code updateElements} is true, the answers of every
	 * question are committed first; their results do not affect the return value.
	 * 
	 * @return the result of {@link #commit(boolean)}
	 */
	public synchronized boolean updateChecked(boolean commit, boolean updateElements) {
		if (updateElements) {
			boolean success = true;
			for (Question question : this.getItemList()) {
				// Called before the && so every question's answers are committed even after a
				// failure.
				boolean subSuccess = question.getAnswers().commit(updateElements);
				success = success && subSuccess;
			}
		}
		
		// The collected success is discarded; only this commit sets the return value.
		return super.commit(commit);
	}
}
