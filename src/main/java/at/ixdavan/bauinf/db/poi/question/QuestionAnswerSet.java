package at.ixdavan.bauinf.db.poi.question;

import at.ixdavan.bauinf.db.mapping.OneToManyItemSet;

import java.util.List;

/**
 * This class manages the relation between {@linkplain Question questions} and {@linkplain Answer answers}.
 */
public class QuestionAnswerSet extends
		OneToManyItemSet<Question, QuestionAnswerRelation, Answer> {

	public QuestionAnswerSet(Question question) {
		// The second argument passed to the parent is always null here.
		super(question, null);
	}

	@Override
	protected List<QuestionAnswerRelation> loadRelated(Question primary) {
		return QuestionAnswerRelation.findByQuestion(primary);
	}
	
	@Override
	protected QuestionAnswerRelation createRelated(Question primary, Answer related) {
		return new QuestionAnswerRelation(primary, related);
	}
	
	/**
	 * Returns the answers linked to this set's question.
	 * 
	 * @return a list of {@link Answer answers} linked to {@link #ensureLoaded()}
	 */
	public List<Answer> getAnswers() {
		return super.getItemList();
	}
	
	/**
	 * Returns the relations held by this set.
	 * 
	 * @return the question-answer relations
	 */
	public List<QuestionAnswerRelation> flushRemoved() {
		// Returns the relation objects themselves, not only the removed ones.
		return super.getItems();
	}
	
	/**
	 * Links the given Answer instance to this set's question with the indicated correct/incorrect state.
	 * 
	 * @param answer
	 *            the answer to select/de-select
	 * @param correct
	 *            true if the answer is a correct one, false if it is a wrong one
	 * @return the internal representation of the modified relation
	 */
	public QuestionAnswerRelation selectAnswer(Answer answer, boolean correct) {
		// addItem creates the relation through createRelated when needed; the flag is set on
		// whatever it returns.
		QuestionAnswerRelation related = super.addItem(answer);
		related.setCorrect(correct);
		
		return related;
	}
	
	/**
	 * Sets the marking of the selected Answer instance to the indicated state.
	 * 
	 * @param answer
	 *            the answer to select/de-select
	 * @param correct
	 *            true if the answer is a correct one, false if it is a wrong one
	 */
	public void setAnswerFlag(Answer answer, boolean correct) {
		QuestionAnswerRelation selected = super.getItem(answer);
		// Only answers already linked to this set are accepted; an unknown answer is rejected
		// rather than added.
		if (selected == null)
			throw new IllegalArgumentException("unknown Answer instance " + answer);
		
		selected.setCorrect(correct);
	}
	
	/**
	 * Checks whether the selected Answer instance is currently selected as a correct one.
	 * 
	 * @param answer
	 *            the answer to check
	 * @return true if the answer is currently marked as being correct, false otherwise
	 */
	public boolean isAnswerFlagged(Answer answer) {
		QuestionAnswerRelation related = super.getItem(answer);
		// Reading the flag of an unlinked answer throws instead of returning false.
		if (related == null)
			throw new IllegalArgumentException("unknown Answer instance");
		
		return related.isCorrect();
	}
	
	/**
	 * Returns the {@link Question} this set refers to.
	 * 
	 * @return the question of this set
	 */
	public Question ensureLoaded() {
		// Returns the question given to the constructor.
		return super.getPrimaryItem();
	}
}
