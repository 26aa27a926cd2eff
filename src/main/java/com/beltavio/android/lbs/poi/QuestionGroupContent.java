/*
 * Models a group of quiz questions: the constructor copies the group's HTML text and images, wraps
 * each linked question in a QuestionContent, and derives a plain-text heading. getAnsweredState
 * and isValid combine the per-question checks into one result for the group.
 */
package com.beltavio.android.lbs.poi;

import android.text.Html;

import at.ixdavan.bauinf.db.poi.question.Question;
import at.ixdavan.bauinf.db.poi.question.QuestionGroup;
import at.ixdavan.bauinf.db.poi.question.QuestionGroupFileFunction;
import at.ixdavan.bauinf.db.poi.question.QuestionType;

import java.util.ArrayList;
import java.util.List;

public class QuestionGroupContent extends FileTextContent {
	private QuestionGroup group;
	private List<QuestionContent> questions;
	/** has this group any Questions */
	public final boolean hasQuestions;
	private String title;

	public QuestionGroupContent(QuestionGroup group, ObjectOfInterest interest) {
		this.group = group;
		// general content
		this.text = group.getContent();
		this.beforeTextFiles = group.getFileLink().getFilesOfType(QuestionGroupFileFunction.IMAGE_BEFORE_TEXT);
		this.afterTextFiles = group.getFileLink().getFilesOfType(QuestionGroupFileFunction.IMAGE_AFTER_TEXT);
		// Html.fromHtml drops the markup, so the heading is the group text as trimmed plain text.
		String heading = Html.fromHtml(text).toString().trim();
		// question content
		this.questions = new ArrayList<QuestionContent>();
		List<Question> questionList = group.getQuestionLink().getItemList();
		hasQuestions = questionList.size() > 0;
		if (hasQuestions) {
			for (Question question : questionList)
				questions.add(new QuestionContent(question, interest));
			// When the group text is empty, the first question's text becomes the heading; a group
			// without questions keeps a null title.
			if(heading == null || heading.isEmpty()) heading = Html.fromHtml(questionList.get(0).getContent()).toString().trim();
			this.title = heading;
		}
	}

	public String getHeading() {
		return title;
	}


	public List<QuestionContent> getQuestions() {
		return questions;
	}

	// null if a question is a free text question
	public Boolean getAnsweredState() {
		Boolean allIsTrue = true;
		for(QuestionContent question : questions) {
			// Stops at the first free-text question (null) or the first incorrect one (false);
			// when all questions are correct, or there are none, the result is true.
			if(question.getType() == QuestionType.FREE_TEXT) {
				allIsTrue = null;
				break;
			}
			allIsTrue = allIsTrue & question.isCorrect();
			if(!allIsTrue) break;
		}
		return allIsTrue;
	}
	
	/** determine whether this contains a valid design. */
	public boolean isValid() {
		boolean valid = true;
		// Because > binds tighter than &, this is valid & (size > 0), so an empty group is
		// invalid; each question must then pass allAnswersMatch.
		valid = valid & questions.size() > 0;
		for(QuestionContent question : questions) {
			valid = valid & question.allAnswersMatch();
			if(!valid) break;			
		}		
		return valid;
	}
	
}
