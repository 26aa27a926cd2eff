/*
 * Draws the answer rows for one quiz question and records the user's choices. setQuestionAnswers
 * copies the answers and mirrors each checked flag into the list view. getView picks a row layout
 * by question type and caches its child views in an AnswerRowHolder. On choice questions a click
 * on a row toggles the answer and writes the result back to the list view. setReadOnly passes a
 * flag into every later bind and closes the popup if one is open.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import at.ixdavan.bauinf.db.poi.question.QuestionType;

import com.beltavio.android.lbs.Layouts;
import com.beltavio.android.lbs.ViewIds;
import com.beltavio.android.lbs.activities.PoiQuestionsQuiz;
import com.beltavio.android.lbs.poi.CheckableAnswerContent;
import com.beltavio.android.lbs.poi.QuestionContent;

import java.util.ArrayList;
import java.util.List;

/*
 * Used for rendering potential answers
 */

public class PoiQuestionAnswerAdapter extends BaseAdapter {
	private static final boolean DEBUG = false;

	// @Constants
	private final String tag = PoiQuestionAnswerAdapter.class.getSimpleName();

	LayoutInflater inflater = null;

	// @Members
	List<CheckableAnswerContent> answers = new ArrayList<CheckableAnswerContent>();
	/**
	 * Handed to each row holder's bind, so it only affects rows drawn after notifyDataSetChanged.
	 */
	private boolean readOnly = false;
	/**
	 * Dismissed when the read-only state changes; null means no popup is open.
	 */
	private PopupWindow popup = null;
	ListView listView;
	QuestionContent question;
	final PoiQuestionsQuiz quiz;

	public PoiQuestionAnswerAdapter(ListView listView, PoiQuestionsQuiz callback) {
		this.listView = listView;
		this.quiz = callback;
		// Taken once from the quiz activity and used to inflate every row layout.
		inflater = quiz.getLayoutInflater();
	}

	/**
	 * Clears the current items and fills the adapter with the given items and
	 * marks the checked answers in the list view. The given answers must not
	 * be null.
	 */
	public synchronized void setQuestionAnswers(List<CheckableAnswerContent> answers, QuestionContent question) {
		this.answers.clear();
		this.question = question;
		if (answers != null) {
			this.answers.addAll(answers);
		}
		Boolean anyChecked = false;
		// Each checked flag becomes the list view's checked state at the same position, with null
		// counted as unchecked.
		for (int pos = 0; pos < answers.size(); pos++) {
			CheckableAnswerContent ans = answers.get(pos);
			Boolean checked = ans.getChecked();
			listView.setItemChecked(pos, checked != null ? checked : false);
		}
		notifyDataSetChanged();
	}

	public void setReadOnly(boolean readOnly) {
		synchronized (this) {
			this.readOnly = readOnly;
			notifyDataSetChanged();
			synchronized (this) {
				if (popup != null) {
					popup.dismiss();
				}
			}
		}
	}

	@Override
	public synchronized int getCount() {
		// Without a question the list is empty whatever answers are stored.
		int count = 0;
		if (question != null) {
			QuestionType type = question.getType();
			switch (type) {
			case MAPPING:
			case FREE_TEXT:
				// Mapping and free text questions show all their answers in a single row.
				count = 1;
				break;
			default:
				count = answers.size();
				break;
			}
		}
		return count;
	}

	@Override
	public int getItemViewType(int position) {
		// Uses the question type as the view type, so a question must be set before rows are
		// drawn.
		return question.getType().ordinal();
	}

	@Override
	public synchronized Object getItem(int position) {
		return answers.get(position);
	}

	@Override
	public synchronized long getItemId(int position) {
		return position;
	}

	@Override
	public synchronized View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;

		// An empty answer list yields a bare placeholder even for the single mapping or free text
		// row.
		if (answers.size() == 0) {
			view = new View(quiz);

		} else {

			QuestionType type = question.getType();

			// An untagged recycled view is replaced too, so every view that reaches the holder
			// cast carries an AnswerRowHolder.
			if (view == null || view.getTag() == null) {
				switch (type) {
				case MAPPING:
					view = inflater.inflate(Layouts.mapping_answer_row, null);
					break;
				case FREE_TEXT:
					view = inflater.inflate(Layouts.free_text_answer_row, null);
					break;
				case SINGLE_CHOICE:
					view = inflater.inflate(Layouts.single_choice_answer_row, null);
					break;
				case MULTIPLE_CHOICE:
					view = inflater.inflate(Layouts.multiple_choice_answer_row, null);
					break;
				}

				// @ Initializing row's view holder
				final AnswerRowHolder holder = new AnswerRowHolder(this);
				holder.view = view;

				// The four lookups run on every layout; a view that a layout lacks stays null in
				// the holder.
				holder.correctChoiceBtn = (CompoundButton) view.findViewById(ViewIds.correctChoiceBtn);

				holder.choiceBtn = (CompoundButton) view.findViewById(ViewIds.choiceBtn);

				holder.mappingAnswersStub = (LinearLayout) view.findViewById(ViewIds.mappingAnswersStub);

				holder.freeTextAnswer = (EditText) view.findViewById(ViewIds.freeTextAnswer);

				// set view holder as tag object for the view
				view.setTag(holder);
			}

			// @ Init - set values to container
			final AnswerRowHolder holder = (AnswerRowHolder) view.getTag();

			// @ Configuring row
			holder.bind(position, listView.isItemChecked(position), readOnly);

			// Setting click handler for fields
			if (type == QuestionType.SINGLE_CHOICE || type == QuestionType.MULTIPLE_CHOICE) {
				// The listener reads the answer at click time, so it sees the list as it is when
				// tapped.
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CheckableAnswerContent answer = answers.get(position);
						answer.toggleChecked();
						// A single choice drops the earlier pick, as the list view does.
						for (int i = 0; question.getType() == QuestionType.SINGLE_CHOICE && answer.getChecked() && i < answers.size(); i++) {
							// For example, with A checked on a single choice question, tapping C
							// checks C and unchecks A and B.
							if (i != position) {
								answers.get(i).setChecked(false);
							}
						}
						// The list view's checked state follows the answer, so the next bind shows
						// the new choice.
						listView.setItemChecked(position, answer.getChecked());
						// Redraws every row, so answers cleared by a single choice lose their
						// checked look as well.
						notifyDataSetChanged();
					}
				});
			}
		}
		return view;
	}
}
