/*
 * Drives the quiz screen against a POI with two question groups. The screen is started with the
 * same three extras the question list sends, and answer rows are tapped through their adapter
 * views. Correctness is then read back from the ObjectOfInterest that place returned, because the
 * quiz writes choices into it rather than keeping them in its views. The test also holds the
 * solution toggle with raw touch events, pages forward to a free-text question, and closes the
 * quiz. It then rebuilds the quiz twice: continuing keeps the answers, and starting anew clears
 * them.
 */
package com.beltavio.android.lbs.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import at.ixdavan.bauinf.db.POI;
import at.ixdavan.bauinf.db.poi.question.Answer;
import at.ixdavan.bauinf.db.poi.question.AnswerType;
import at.ixdavan.bauinf.db.poi.question.Question;
import at.ixdavan.bauinf.db.poi.question.QuestionGroup;
import at.ixdavan.bauinf.db.poi.question.QuestionType;

import com.beltavio.android.app.ScreenPicture;
import com.beltavio.android.lbs.ViewIds;
import com.beltavio.android.lbs.activities.PoiQuestionsQuiz;
import com.beltavio.android.lbs.poi.ObjectOfInterest;
import com.beltavio.android.lbs.poi.QuestionContent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The quiz of a POI as the question list opens it: pages, choices, free text, solution, result. */
@RunWith(RobolectricTestRunner.class)
public class PoiQuestionsQuizTest extends PoiScreens {

    /**
     * A leading "+" marks an answer right and any other first character marks it wrong;
     * substring(1) strips that character in both cases. For example, "+yes" stores "yes" as
     * correct and "-no" stores "no" as wrong. Free-text questions keep their answers as example
     * answers, and all other types keep them as predefined choices.
     */
    private static Question question(QuestionType type, String text, String... answers) {
        Question question = new Question(type);
        question.setContent(text);
        for (String answer : answers) {
            boolean correct = answer.startsWith("+");
            question.getAnswers().selectAnswer(new Answer(type == QuestionType.FREE_TEXT ? AnswerType.EXAMPLE_ANSWER_TEXT
                    : AnswerType.PREDEFINED, answer.substring(1), null), correct);
        }
        return question;
    }

    @Test
    public void answersAreCheckedAgainstTheSolutionPageByPage() throws Exception {
        // The first group holds a single-choice and a multiple-choice question, so page one shows
        // two answer lists. The second group holds one free-text question on a page of its own.
        POI poi = new POI("Bakery", "bread and cake");
        QuestionGroup first = new QuestionGroup("Goods");
        first.setContent("What is sold here?");
        first.getQuestionLink().addItem(question(QuestionType.SINGLE_CHOICE, "Bread?", "+yes", "-no"));
        first.getQuestionLink().addItem(question(QuestionType.MULTIPLE_CHOICE, "Which?", "+rolls", "-shoes", "+cake"));
        QuestionGroup second = new QuestionGroup("Opening");
        second.setContent("Opening hours");
        second.getQuestionLink().addItem(question(QuestionType.FREE_TEXT, "Opens at?", "+7:00"));
        poi.getQuestions().addItem(first);
        poi.getQuestions().addItem(second);
        ObjectOfInterest bakery = place(poi);

        // as QuestionListAdapter opens it from the first row of the info sheet's question list
        Intent intent = new Intent(caller, PoiQuestionsQuiz.class);
        // The quiz finds the POI by its category id. Index 0 opens the first page, and the
        // new-quiz flag starts with no answers chosen.
        intent.putExtra(PoiQuestionsQuiz.POI_CATEGORY_EXTRA_KEY, bakery.getCategory().getId());
        intent.putExtra(PoiQuestionsQuiz.QUESTION_INDEX_EXTRA_KEY, 0);
        intent.putExtra(PoiQuestionsQuiz.START_NEW_QUIZ_EXTRA_KEY, true);
        PoiQuestionsQuiz quiz = start(PoiQuestionsQuiz.class, intent);
        ScreenPicture.save(quiz, "quiz");
        assertEquals("Bakery - Quiz", ((TextView) quiz.findViewById(ViewIds.headlinePoiLabel)).getText().toString());
        View next = quiz.findViewById(ViewIds.goToNextQuestionFrame);
        View previous = quiz.findViewById(ViewIds.goToPreviousQuestionFrame);
        // On the first of two pages only the forward button is shown.
        assertEquals(View.VISIBLE, next.getVisibility());
        assertEquals(View.GONE, previous.getVisibility());

        // Each question on the page brings its own ListView, and the search is depth-first in
        // child order. So lists.get(0) belongs to "Bread?" and lists.get(1) to "Which?".
        List<ListView> lists = answerLists(quiz.findViewById(ViewIds.poiQuestionAnswersStub), new ArrayList<ListView>());
        assertEquals(2, lists.size());
        assertEquals(2, lists.get(0).getAdapter().getCount());
        tap(lists.get(0), 1); // "no": wrong
        // Checks "rolls" and "cake", the two answers marked with "+", and leaves "shoes"
        // unchecked.
        tap(lists.get(1), 0);
        tap(lists.get(1), 2);
        // Results are read from the model the quiz writes into, not from the list views.
        List<QuestionContent> page = bakery.getQuestionGroups().get(0).getQuestions();
        assertFalse(page.get(0).isCorrect());
        assertTrue(page.get(1).isCorrect());
        // Page one now has "yes" checked; the solution check below relies on that state.
        tap(lists.get(0), 0); // "yes" replaces "no" (single choice)
        assertFalse(lists.get(0).isItemChecked(1));
        assertTrue(page.get(0).isCorrect());

        // The toggle shows the solution only while it is held, so it gets a raw ACTION_DOWN rather
        // than a click; ACTION_UP below releases it.
        quiz.findViewById(ViewIds.showSolutionToggle).dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_DOWN));
        // The row is built fresh from the adapter, so it reflects solution mode as it stands at
        // this moment.
        View solution = row(lists.get(0), 0);
        assertEquals(View.VISIBLE, solution.findViewById(ViewIds.correctChoiceBtn).getVisibility());
        assertTrue(texts(quiz.findViewById(ViewIds.poiQuestionAnswersStub)).contains("Correct!"));
        quiz.findViewById(ViewIds.showSolutionToggle).dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_UP));
        // Runs two seconds of main-looper time so work posted on release is done before paging on.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));

        // Moving to the second and last page hides the forward button and shows the back button.
        next.performClick();
        idle();
        assertEquals(View.GONE, next.getVisibility());
        assertEquals(View.VISIBLE, previous.getVisibility());
        // The page's views are replaced, so the answer lists are searched again.
        lists = answerLists(quiz.findViewById(ViewIds.poiQuestionAnswersStub), new ArrayList<ListView>());
        EditText free = (EditText) row(lists.get(0), 0).findViewById(ViewIds.freeTextAnswer);
        // The text is stored trimmed: " 7:00 " becomes "7:00", which equals the "+7:00" example
        // answer, so the question counts as correct.
        free.setText(" 7:00 ");
        QuestionContent opens = bakery.getQuestionGroups().get(1).getQuestions().get(0);
        assertEquals("7:00", opens.getAnswers().get(0).getAnswerText());
        assertTrue(opens.isCorrect());

        // Closing finishes the quiz with RESULT_OK, and the result intent carries the POI's
        // category id.
        quiz.findViewById(ViewIds.btnCloseFrame).performClick();
        assertTrue(quiz.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(quiz).getResultCode());
        assertEquals(bakery.getCategory().getId().intValue(),
                shadowOf(quiz).getResultIntent().getIntExtra(PoiQuestionsQuiz.POI_CATEGORY_EXTRA_KEY, -1));

        // the answers stay: the quiz opened again (not new) shows them, a new quiz clears them
        intent.putExtra(PoiQuestionsQuiz.START_NEW_QUIZ_EXTRA_KEY, false);
        // Drops the ObjectOfInterest instances held so far, so the reopened quiz works on a newly
        // obtained one rather than the one written above.
        ObjectOfInterest.clearAll();
        PoiQuestionsQuiz again = start(PoiQuestionsQuiz.class, intent);
        lists = answerLists(again.findViewById(ViewIds.poiQuestionAnswersStub), new ArrayList<ListView>());
        // Row 0 ("yes") is still checked and row 1 ("no") is not, as they were when the quiz was
        // closed.
        assertTrue(lists.get(0).isItemChecked(0));
        assertFalse(lists.get(0).isItemChecked(1));
        intent.putExtra(PoiQuestionsQuiz.START_NEW_QUIZ_EXTRA_KEY, true);
        // A new quiz resets the answers; afterwards the first answer's checked state reads null.
        start(PoiQuestionsQuiz.class, intent);
        ObjectOfInterest reopened = ObjectOfInterest.forCategory(bakery.getCategory());
        assertNull(reopened.getQuestionGroups().get(0).getQuestions().get(0).getAnswers().get(0).getChecked());
    }

    /**
     * Builds a touch at (1, 1) with down time and event time 0 and no meta state, in the argument
     * order of MotionEvent.obtain.
     */
    private static android.view.MotionEvent touch(int action) {
        return android.view.MotionEvent.obtain(0, 0, action, 1, 1, 0);
    }

    /** The row the answer list shows at that position. */
    private static View row(ListView list, int position) {
        // Passing null means the adapter inflates a new row that is not one of the list's attached
        // children; clicks on it still reach the listeners the adapter set.
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps the answer row as the user does. */
    private static void tap(ListView list, int position) {
        row(list, position).performClick();
        // Runs the work the click posted before the caller reads the model.
        idle();
    }

    /**
     * Collects every ListView below the view, depth-first in child order, appending to found and
     * returning it. A ListView's own children are not searched.
     */
    private static List<ListView> answerLists(View view, List<ListView> found) {
        if (view instanceof ListView) {
            found.add((ListView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                answerLists(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }
}
