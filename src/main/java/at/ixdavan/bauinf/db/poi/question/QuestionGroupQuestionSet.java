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
	 * question are committed first.
	 * 
	 * @return the result of {@link #commit(boolean)}, false if committing any question's answers failed
	 */
	public synchronized boolean updateChecked(boolean commit, boolean updateElements) {
		boolean success = true;
		if (updateElements) {
			for (Question question : this.getItemList()) {
				// Called before the && so every question's answers are committed even after a
				// failure.
				boolean subSuccess = question.getAnswers().commit(updateElements);
				success = success && subSuccess;
			}
		}
		
		// This commit runs even after a failure above.
		return super.commit(commit) && success;
	}
}
