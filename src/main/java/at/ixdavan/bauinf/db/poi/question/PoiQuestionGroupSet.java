package at.ixdavan.bauinf.db.poi.question;

import at.ixdavan.bauinf.db.POI;
import at.ixdavan.bauinf.db.mapping.OneToManyItemSet;

import java.util.List;

/**
 * This class manages the relation between {@linkplain POI POIs} and {@linkplain QuestionGroup question groups}.
 */
public class PoiQuestionGroupSet extends
		OneToManyItemSet<POI, PoiQuestionGroupRelation, QuestionGroup> {
	
	public PoiQuestionGroupSet(POI poi) {
		super(poi, null);
	}
	
	@Override
	protected List<PoiQuestionGroupRelation> loadRelated(POI primary) {
		return PoiQuestionGroupRelation.findByPoi(primary);
	}
	
	@Override
	protected PoiQuestionGroupRelation createRelated(POI primary, QuestionGroup related) {
		return new PoiQuestionGroupRelation(primary, related);
	}
	/**
	 * Commits this set like {@link #commit(boolean)}. If {@code updateGroups} is true, the question link of
	 * each group is updated first via its {@code updateChecked} method; otherwise, if {@code updateQuestions}
	 * is true, the answers of every question of each group are committed first.
	 *
	 * @return the result of {@link #commit(boolean)}, false if any of these nested operations failed
	 */
	public synchronized boolean updateChecked(boolean commit, boolean updateGroups, boolean updateQuestions) {
		boolean success = true;
		if (updateGroups || updateQuestions) {
			for (QuestionGroup group : this.getItemList()) {
				boolean subSuccess;
				
				// updateGroups wins: the group link itself also commits answers when
				// updateQuestions is set, so the else branch runs only without updateGroups.
				if (updateGroups)
					subSuccess = group.getQuestionLink().updateChecked(updateGroups, updateQuestions);
				else if (updateQuestions) {
					subSuccess = true;
					for (Question question: group.getQuestionLink().getItemList()) {
						// Each answer set is committed even after an earlier failure, because the
						// call comes before the && test.
						boolean answersSuccess = question.getAnswers().commit(true);
						subSuccess = subSuccess && answersSuccess;
					}
				} else
					subSuccess = false;
				
				success = success && subSuccess;
			}
		}
		
		// Runs in every case, whether nested updates succeeded or not.
		return super.commit(commit) && success;
	}
}
