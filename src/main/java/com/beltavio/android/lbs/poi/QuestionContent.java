/*
 * Builds the display and answer-checking model for one quiz question. The constructor copies the
 * question's text, type and before/after image files, and wraps each answer in a
 * CheckableAnswerContent that is marked when the answer set flags it. getWrongAnswers and
 * allAnswersMatch compare each answer's checked state with isCheckable(), and isCorrect needs both
 * checks to pass. Typed answers are stored as files under the interest's answers directory, in one
 * folder per question id and answer id.
 */
package com.beltavio.android.lbs.poi;

import com.beltavio.android.backend.utils.AppHelper;

import at.ixdavan.bauinf.db.poi.question.Answer;
import at.ixdavan.bauinf.db.poi.question.Question;
import at.ixdavan.bauinf.db.poi.question.QuestionAnswerSet;
import at.ixdavan.bauinf.db.poi.question.QuestionFileFunction;
import at.ixdavan.bauinf.db.poi.question.QuestionType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class QuestionContent extends FileTextContent {
	private final ObjectOfInterest interest;
	private Question question;
	private QuestionType type;
	private List<CheckableAnswerContent> answers;
	/**
	 * Holds the flagged answers; they are the same wrapper objects that appear in answers.
	 */
	private Set<CheckableAnswerContent> correctAnswers;

	public QuestionContent(Question question, ObjectOfInterest interest) {
		this.interest = interest;
		this.question = question;
		this.type = question.getType();
		this.text = question.getContent();
		this.beforeTextFiles = question.getFileFunctions().getFilesOfType(QuestionFileFunction.IMAGE_BEFORE_TEXT);
		this.afterTextFiles = question.getFileFunctions().getFilesOfType(QuestionFileFunction.IMAGE_AFTER_TEXT);
		QuestionAnswerSet qas = question.getAnswers();
		List<Answer> answerList = qas.getItemList();
		this.answers = new ArrayList<CheckableAnswerContent>();
		this.correctAnswers = new HashSet<CheckableAnswerContent>();
		for(Answer answer : answerList) {
			// wrap it into CheckableAnswerContent
			boolean isValid = qas.isAnswerFlagged(answer);
			CheckableAnswerContent checkableAnswer = new CheckableAnswerContent(answer, isValid, this);
			answers.add(checkableAnswer);
			if(isValid) correctAnswers.add(checkableAnswer);
		}
	}

	public QuestionType getType() {
		return type;
	}

	public List<CheckableAnswerContent> getAnswers() {
		return answers;
	}

	public Set<CheckableAnswerContent> getCorrectAnswers() {
		return correctAnswers;
	}

	public Set<CheckableAnswerContent> getWrongAnswers() {
		Set<CheckableAnswerContent> result = new HashSet<CheckableAnswerContent>();
		Boolean isChecked = null;
		for(CheckableAnswerContent answer : getAnswers()) {
			isChecked = answer.getChecked();
			// An unset check counts as unchecked, so an answer whose isCheckable() is true but
			// that was never checked lands in the result.
			isChecked = isChecked == null ? false : isChecked; // exchange null by false
			if( answer.isCheckable() != isChecked ) {
				result.add(answer);
			}
		}
		return result;
	}

	/** @return true if an answer has been checked, or if there are answers and all of them match. */
	public boolean allAnswersMatch() {
		Boolean isChecked = false;
		List<CheckableAnswerContent> answers = getAnswers();
		boolean allMatch = true;
		boolean wasChecked = false;
		for(CheckableAnswerContent answer : answers) {
			isChecked = answer.getChecked();
			// Stops after the first answer whose checked state is set, and any set state makes the
			// result true. For example, answers with states null then false stop at the second and
			// return true. With no state set anywhere, the result is true only for a non-empty
			// list in which every isCheckable() is false.
			wasChecked = wasChecked | (isChecked != null);
			isChecked = isChecked == null ? false : isChecked; // exchange null by false
			allMatch = allMatch & ( answer.isCheckable() == isChecked );
			if(wasChecked) break;
		}
		return wasChecked || (allMatch && answers.size() > 0 );
	}

	public boolean isCorrect() {
		// Correct only when no answer's checked state differs from isCheckable() and
		// allAnswersMatch also holds.
		return getWrongAnswers().size() == 0 && allAnswersMatch();
	}


	/** is relative to interest.getAnswersDir() */
	private File getQuestionDir() {
		// Null when the question has no id.
		Integer id = question.getId();
		return id != null ? new File(interest.getAnswersDir(), id.toString()) : null;
	}

	public File getAnswerDir(Answer answer) {
		Integer id = answer.getId();
		// Layout is <answers dir>/<question id>/<answer id>; null when the answer has no id.
		return id != null ? new File(getQuestionDir(), id.toString()) : null;
	}

	/** read the previously typed answer text or null */
	public String readAnswerText(Answer answer) {
		return AppHelper.readFileAsString(getAnswerTextFile(answer)); 
	}
	
	/** get the File where to store a typed answer into */
	public File getAnswerTextFile(Answer answer) {
		File answerDir = getAnswerDir(answer);
		// The file is named answer_text inside the answer folder, e.g. question 12 and answer 7
		// give <answers dir>/12/7/answer_text.
		return answerDir != null ? new File(answerDir, "answer_text") : null; 
	}
	
	public void writeAnswerText(String text, File answerFile) {
		// Writes to whatever file is given; pass getAnswerTextFile's result so readAnswerText
		// finds the text.
		AppHelper.writeStringToFile(text, answerFile);
	}

}
