/*
 * Runs a quiz for the point of interest whose category id arrives in the starting intent, one
 * question group per page. onCreate loads the POI and can clear earlier answers, then initViews
 * wires the buttons and calls showQuestion, which builds each page's questions, answer lists and
 * hidden solution views. A solution toggle shows those solution views and makes the answers
 * read-only while held, and hides them again shortly after release. Leaving through the close
 * button or back key returns the category id to the caller.
 */
package com.beltavio.android.lbs.activities;

import android.support.v4.app.ActivityCompat;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.Space;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import at.ixdavan.bauinf.db.poi.PoiCategory;
import at.ixdavan.bauinf.db.poi.question.QuestionType;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.utils.IdGenerator;
import com.beltavio.android.lbs.ColorRes;
import com.beltavio.android.lbs.DimenRes;
import com.beltavio.android.lbs.DrawableRes;
import com.beltavio.android.lbs.Layouts;
import com.beltavio.android.lbs.ResourceIds;
import com.beltavio.android.lbs.ViewIds;
import com.beltavio.android.lbs.poi.CheckableAnswerContent;
import com.beltavio.android.lbs.poi.FileTextContent;
import com.beltavio.android.lbs.poi.FileTextContent.FilePlacement;
import com.beltavio.android.lbs.poi.ObjectOfInterest;
import com.beltavio.android.lbs.poi.PoiMedia;
import com.beltavio.android.lbs.poi.QuestionContent;
import com.beltavio.android.lbs.poi.QuestionGroupContent;
import com.beltavio.android.lbs.views.layers.interaction.ExpandableListView;
import com.beltavio.android.lbs.views.layers.interaction.MediaGalleryOverlay;
import com.beltavio.android.lbs.views.layers.interaction.PhotoBinder;
import com.beltavio.android.lbs.views.layers.interaction.PoiQuestionAnswerAdapter;
import com.beltavio.android.lbs.views.layers.interaction.ZoomAwarePhotoBinder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PoiQuestionsQuiz extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
	
	public static final String TAG = PoiQuestionsQuiz.class.getSimpleName();
	
	/**
	 * Intent extra holding the PoiCategory id; zero, negative or missing ends the activity at
	 * once, and the same key carries the id back in the result intent.
	 */
	public static final String POI_CATEGORY_EXTRA_KEY = "poi_category_to_quiz_key";
	/**
	 * Page to open first; the default of -1, like any other out-of-range value, is turned into 0
	 * by showQuestion.
	 */
	public static final String QUESTION_INDEX_EXTRA_KEY = "poi_question_idx";
    /**
     * When true, every answer of every page is unchecked before the first page is drawn.
     */
    public static final String START_NEW_QUIZ_EXTRA_KEY = "start_new_quiz";
	
	/**
	 * Taken once from IdGenerator.nextId() when the class is loaded.
	 */
	public static final int requestCode = IdGenerator.nextId();
    
	/**
	 * Static so the static thumbnail helpers can open it from their click handlers; it is assigned
	 * in initViews before any page, and so any thumbnail, exists.
	 */
	static MediaGalleryOverlay galleryOverlay = null;
	
	private LayoutInflater inflater = null;
	Handler handler = null;
	
	private View nextQuestionFrame = null;
	private View previousQuestionFrame = null;
	ToggleButton solutionToggle = null;
	/**
	 * Marks the most recently scheduled hide; a press sets it to null and each release replaces
	 * it, so only the newest hide still matches when it runs.
	 */
	Runnable pendingHideTask = null;
	/**
	 * How long in milliseconds the solutions stay visible after the toggle is released.
	 */
	long holdDelayMs = 1500;
	
	private LinearLayout answersStub;
	ScrollView answersScrollView;

	private TextView headlineLabel = null;
	private ImageView headlineIcon = null;
	/**
	 * Static icon size, read in initViews and reused by refreshSolutions for the correct and wrong
	 * indicators.
	 */
	private static int productIconHeight;
	private static int productIconWidth;
	
    /**
     * Index of the page on screen; showQuestion only updates it after a page with questions has
     * been built.
     */
    int currentIndex = 0;
    private ObjectOfInterest poi = null;
    List<QuestionGroupContent> questions = null;
    
    /**
     * Solution view per question of the current page only; showQuestion clears it before building
     * a page and refreshSolutions walks it.
     */
    Map<QuestionContent, View> solutionViews = new HashMap<QuestionContent, View>();
    /**
     * Adapter per question, so the toggle can switch every answer list between editable and
     * read-only.
     */
    Map<QuestionContent, PoiQuestionAnswerAdapter> questionAdapters = new HashMap<QuestionContent, PoiQuestionAnswerAdapter>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The window feature has to be requested before setContentView, otherwise Android rejects
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(Layouts.poi_question_quiz_layout);
    	        
        Intent intent = getIntent();
        int categoryId = intent.getIntExtra(POI_CATEGORY_EXTRA_KEY, -1);
        // A value of 0 or less becomes null, so loadPoi leaves poi null and the activity closes
        // below.
        Integer categoryIdToQuiz = categoryId > 0 ? categoryId : null;
        loadPoi(categoryIdToQuiz);
        // Returning here keeps initViews and showQuestion from running without questions to index.
        if (poi == null) {
            finish();
            return;
        }
        
        currentIndex = intent.getIntExtra(QUESTION_INDEX_EXTRA_KEY, -1);

        questions = poi.getQuestionGroups();
        
        boolean startNewQuiz = intent.getBooleanExtra(START_NEW_QUIZ_EXTRA_KEY, false);
        
        // Passing null rather than false to setChecked resets every answer to unanswered before
        // the views read it.
        if (startNewQuiz) {        
            for (QuestionGroupContent page : questions) {
                for (QuestionContent question : page.getQuestions()) {
                    for (CheckableAnswerContent answer : question.getAnswers()) {
                        answer.setChecked(null);
                    }
                }
            }
        }
        
    	// Created on the UI thread, so the delayed hide tasks posted to it run there too.
    	handler = new Handler();
        
    	initViews();
    }
    

    
	/**
	 * Only a non-null id is looked up; otherwise poi keeps its null value.
	 */
	private void loadPoi(Integer categoryIdToQuiz) {
        if (categoryIdToQuiz != null) {
            poi = ObjectOfInterest.forCategory(PoiCategory.findById(categoryIdToQuiz));
        }
    }
	
	private void initViews() 
	{
		galleryOverlay = (MediaGalleryOverlay) findViewById(ViewIds.galleryOverlay);
	
		inflater = getLayoutInflater();
		
		findViewById(ViewIds.btnCloseFrame).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finishQuiz(true);
			}
		});
				
		headlineLabel = (TextView) findViewById(ViewIds.headlinePoiLabel);
		String poiTitle = (poi != null ? poi.getLabel() : "");
        
		headlineLabel.setText(poiTitle + " - " + AppHelper.getStringRes(ResourceIds.quiz));
		
		headlineIcon = (ImageView) findViewById(ViewIds.headlinePoiIcon);
		// These sizes must be set before refreshSolutions first runs, which happens inside the
		// showQuestion call at the end of this method.
		productIconHeight = (int) AppHelper.getDimensionRes(DimenRes.product_icon_height);
		productIconWidth = (int) AppHelper.getDimensionRes(DimenRes.product_icon_width);
		
		headlineIcon.setImageBitmap(AppHelper.getResourceBitmap(DrawableRes.question_mark, productIconWidth, productIconHeight));
		
		answersScrollView = (ScrollView) findViewById(ViewIds.poiQuestionAnswersScrollView);
		answersStub = (LinearLayout) findViewById(ViewIds.poiQuestionAnswersStub);

		nextQuestionFrame = findViewById(ViewIds.goToNextQuestionFrame);
		nextQuestionFrame.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toggle is unchecked first, so showQuestion builds the next page with
				// editable answers and hidden solutions.
				solutionToggle.setChecked(false);
				showQuestion(currentIndex + 1);
			}
		});
		
		previousQuestionFrame = findViewById(ViewIds.goToPreviousQuestionFrame);
		previousQuestionFrame.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				solutionToggle.setChecked(false);
				showQuestion(currentIndex - 1);
			}
		});
		
		solutionToggle = (ToggleButton) findViewById(ViewIds.showSolutionToggle);
		// Makes every adapter follow the toggle, read-only while solutions show, and then redraws
		// the solution views.
		final Runnable refreshTask = new Runnable() { @Override public void run() {
			final boolean updateSolution = solutionToggle.isChecked();
			for (PoiQuestionAnswerAdapter adapter : questionAdapters.values()) {
				adapter.setReadOnly(updateSolution);
			}
			refreshSolutions();
		} };
		// The solution is shown while the toggle is pressed and hidden again a moment after release
		solutionToggle.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = true;
				
				// Pressing cancels any hide left by an earlier release by clearing the marker,
				// then shows the solutions at once.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					synchronized (PoiQuestionsQuiz.this) {
						pendingHideTask = null;
					}
					solutionToggle.setChecked(true);					
					refreshTask.run();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					synchronized (PoiQuestionsQuiz.this) {
						// Example: release at 0 s, press at 1.0 s, release at 1.2 s; the first
						// task runs at 1.5 s, finds the second one in the field and does nothing,
						// and the second hides the solutions at 2.7 s.
						pendingHideTask = new Runnable() {
							@Override 
							public void run() {
								synchronized (PoiQuestionsQuiz.this) {
									// equals on this anonymous runnable compares identity, so only
									// the task stored by the latest release passes.
									if (pendingHideTask != null && pendingHideTask.equals(this)) {
										solutionToggle.setChecked(false);
										refreshTask.run();
									}
								}
							} 																	
						};		
					}
					handler.postDelayed(pendingHideTask, holdDelayMs);
				} else {
					// Returning true for down and up consumes them, so the ToggleButton never
					// flips itself on click; any other action, such as a move, is passed on.
					result = false;
				}
				
				return result;
			}
		});
		
		showQuestion(currentIndex);
	}
	
	/**
	 * Both callers pass true, so the caller gets RESULT_OK together with the category id.
	 */
	private void finishQuiz(boolean forceExit) {
		Intent result = new Intent();
		if (poi != null) {
			result.putExtra(POI_CATEGORY_EXTRA_KEY, poi.getCategory().getId());
		}
		setResult(forceExit ? RESULT_OK : RESULT_CANCELED, result);
		finish();
	}
	
	/**
	 * Makes a TextView behave like an input: on API 16 and later it borrows an EditText
	 * background, and it is not focusable, so tapping the label or the value opens the input
	 * dialog instead of a keyboard. The value starts out showing dialogTitle.
	 */
	private void setupAnswerField(final TextView label, final TextView value, 
			final String dialogTitle, final String dialogHint) {

		final int margin = AppHelper.dpToPx(5);
		setViewMargins(label, 0, 0, 0, margin);
		setViewMargins(value, 0, 0, 0, margin);
		
		if (Build.VERSION.SDK_INT >= 16) { 
			value.setBackground((new EditText(this)).getBackground());
		}
		
		value.setText(dialogTitle);
		value.setFocusable(false);
		
		final OnClickListener showDialogClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				showTextInputDialog(label.getText().toString(), value, dialogHint);
			}
		};
		label.setOnClickListener(showDialogClickListener);
		value.setOnClickListener(showDialogClickListener);
	}
	
	/**
	 * Views whose layout params are null are left unchanged.
	 */
	private void setViewMargins(View v, int l, int t, int r, int b) { 
		MarginLayoutParams mlp = (MarginLayoutParams) v.getLayoutParams();
		if (mlp != null) {
			mlp.setMargins(l, t, r, b);
		}
	}
	
	/**
	 * Shows a dialog titled with the label and prefilled with the target's current text. OK writes
	 * the input back, and an empty input is replaced by the hint, so the target never ends up
	 * empty. Cancel leaves the target unchanged.
	 */
	private void showTextInputDialog(String label, final TextView target, final String hint)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(PoiQuestionsQuiz.this);
		builder.setTitle(label+" ?");
		final View layout = inflater.inflate(Layouts.input_text_layout, null);
		final EditText text = (EditText)layout.findViewById(ViewIds.inputText);
		text.setHint(hint);
		String prevText = target.getText().toString();
		boolean initialHint = (prevText == null || prevText.isEmpty());
		text.setText(prevText);
		if(initialHint) text.selectAll();
		
		builder.setView(layout);

		layout.findViewById(ViewIds.clearInputText).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				text.setText("");
			}
		});
		
		builder.setPositiveButton(AppHelper.getStringRes(ResourceIds.button_ok),new DialogInterface.OnClickListener(){
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				String t = text.getText().toString();
				
				if (t == null || t.isEmpty()) {
					t = hint;
				}
				
				target.setText(t);							
			}

		});

		builder.setNegativeButton(AppHelper.getStringRes(ResourceIds.button_cancel),new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});
		
		AlertDialog d = builder.create();
		text.requestFocus();
		// Forces the soft keyboard open as the dialog appears, since the field already has focus.
		d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		d.show();
	}
	
	private void showQuestion(int index) {
		// For example, an index of -1 from the intent or one past the last page shows the first
		// page.
		if (index < 0 || index >= this.questions.size()) {
			index = 0;
		}
		
		QuestionGroupContent page = this.questions.get(index);
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		int margin = AppHelper.dpToPx(10);
		layoutParams.setMargins(margin, margin, margin, margin);
		
		// A page without questions draws nothing, so the previous page, currentIndex and the
		// arrows all stay as they were.
		if (page.hasQuestions) {
			solutionViews.clear();
			answersStub.removeAllViews();
			
			LinearLayout pageLayout = new LinearLayout(this);
			pageLayout.setOrientation(LinearLayout.VERTICAL);
			pageLayout.setLayoutParams(layoutParams);
			
			View sheetHeader = inflater.inflate(Layouts.sheet_header, null);
			
			TextView numberLabel = (TextView)  sheetHeader.findViewById(ViewIds.sheetNumber);
			String number = (index + 1) + ".";
			// The "1." style number only appears when there are several pages.
			if (this.questions.size() > 1) {
				numberLabel.setText(number);
				numberLabel.setVisibility(View.VISIBLE);
			} else {
				numberLabel.setVisibility(View.GONE);
			}
			
			TextView title = (TextView) sheetHeader.findViewById(ViewIds.sheetName);
			title.setText(AppHelper.getStringRes(ResourceIds.question));
			
			pageLayout.addView(sheetHeader);
			
			View pageContentView = bindTextContentDefaultColor(page, inflater.inflate(Layouts.images_text_images_list_row, null));
			pageLayout.addView(pageContentView);
			
			List<QuestionContent> questions = page.getQuestions();
			
			View space = new Space(this);
			int height = AppHelper.dpToPx(10);
			space.setMinimumHeight(height);
			pageLayout.addView(space);

			// Each question adds a spacer, its text, a zero-height spacer, its answer list and its
			// solution view, in that order.
			for (int q = 0; q < questions.size(); q++) {
				space = new Space(this);
				space.setMinimumHeight(AppHelper.dpToPx(10));
				pageLayout.addView(space);
				
				QuestionContent question = questions.get(q);
				
				View questionContentView = bindTextContentDefaultColor(question, inflater.inflate(Layouts.images_text_images_list_row, null));
				pageLayout.addView(questionContentView);
				
				QuestionType type = question.getType();
				
				space = new Space(this);
				space.setMinimumHeight(AppHelper.dpToPx(0));
				pageLayout.addView(space);
				
				ExpandableListView answers = new ExpandableListView(this);
				answers.setDivider(null);
				answers.setExpanded(true);
				
				// FREE_TEXT and MAPPING questions, like any type other than the two choice types,
				// get a list without choice mode.
				int choiceMode = 
						type == QuestionType.SINGLE_CHOICE ? ExpandableListView.CHOICE_MODE_SINGLE :
						type == QuestionType.MULTIPLE_CHOICE ? ExpandableListView.CHOICE_MODE_MULTIPLE :
						ExpandableListView.CHOICE_MODE_NONE;
				answers.setChoiceMode(choiceMode);
				
				PoiQuestionAnswerAdapter adapter = new PoiQuestionAnswerAdapter(answers, this);
				answers.setAdapter(adapter);
		        adapter.setQuestionAnswers(question.getAnswers(), question);
				// New adapters follow the toggle state, so a page built while solutions are
				// visible starts read-only.
				adapter.setReadOnly(solutionToggle.isChecked());
				pageLayout.addView(answers);

				View solutionView = inflater.inflate(Layouts.question_solution, null);
				solutionViews.put(question, solutionView);
				questionAdapters.put(question, adapter);
				
				// Called once per question, so each call redraws every solution view added so far
				// on this page.
				refreshSolutions();
				
				pageLayout.addView(solutionView);
			}
			
	    	answersStub.addView(pageLayout);
	    	
	    	this.currentIndex = index;
			// With 3 pages and index 2, the next arrow is hidden and the previous arrow shown;
			// with one page both are hidden.
			this.nextQuestionFrame.setVisibility(this.currentIndex < this.questions.size() - 1 ? View.VISIBLE : View.GONE);
			this.previousQuestionFrame.setVisibility(this.currentIndex > 0 ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * While the toggle is checked, fills and shows each solution view of the current page, and
	 * hides them all otherwise. FREE_TEXT and MAPPING questions list their correct answers in
	 * green, or "-" if there are none; the list is hidden for a solved MAPPING question but always
	 * shown for FREE_TEXT. Every other type shows only the correct or wrong text.
	 */
	public void refreshSolutions() {
		final int colorCorrect = AppHelper.getColorRes(ColorRes.correctGreen);
        final int colorWrong = AppHelper.getColorRes(ColorRes.wrongRed);
        for (QuestionContent question : solutionViews.keySet()) {
        	View solutionView = solutionViews.get(question);
        	if (solutionToggle.isChecked()) {
        		boolean solved = question.isCorrect();
        		
        		ImageView usersSolutionStateIndicator = (ImageView) solutionView.findViewById(ViewIds.usersSolutionStateIndicator);
        		TextView usersSolutionStateText = (TextView) solutionView.findViewById(ViewIds.usersSolutionStateText);
        		TextView correctSolutionTitle = (TextView) solutionView.findViewById(ViewIds.correctSolutionTitle);
        		LinearLayout correctSolutionAnswersStub = (LinearLayout) solutionView.findViewById(ViewIds.correctSolutionAnswersStub);
        		
        		correctSolutionAnswersStub.removeAllViews();

        		QuestionType type = question.getType();
        		
        		if (type == QuestionType.FREE_TEXT || type == QuestionType.MAPPING) {

                    for (CheckableAnswerContent answer : question.getCorrectAnswers()) {
                    	View view = bindTextContent(answer, colorCorrect, inflater.inflate(Layouts.images_text_images_list_row, null));
                    	view.setMinimumHeight(0);
                    	correctSolutionAnswersStub.addView(view);
                    }     
                    
                    if (correctSolutionAnswersStub.getChildCount() == 0) {
                    	TextView answerText = new TextView(this);
                    	answerText.setText("-");
                    	correctSolutionAnswersStub.addView(answerText);
                    }
                    
                    correctSolutionTitle.setVisibility((solved && type != QuestionType.FREE_TEXT) ? View.GONE : View.VISIBLE);
                    correctSolutionTitle.setTextColor(colorCorrect);
                    correctSolutionAnswersStub.setVisibility((solved && type != QuestionType.FREE_TEXT) ? View.GONE : View.VISIBLE);
                    usersSolutionStateText.setVisibility(type == QuestionType.MAPPING ? View.VISIBLE : View.GONE);
                    usersSolutionStateIndicator.setVisibility(View.GONE);
        		} else {
                    correctSolutionTitle.setVisibility(View.GONE);
                    correctSolutionAnswersStub.setVisibility(View.GONE);
                    usersSolutionStateText.setVisibility(View.VISIBLE);
                    usersSolutionStateIndicator.setVisibility(View.GONE);
                }
        		
        		// The indicator image is always filled, but both branches above keep it GONE.
        		usersSolutionStateIndicator.setImageBitmap(AppHelper.getResourceBitmap((solved ? DrawableRes.correct : DrawableRes.wrong), productIconWidth, productIconHeight));
                usersSolutionStateText.setText(AppHelper.getStringRes(solved ? ResourceIds.correct : ResourceIds.wrong) + "!");
                usersSolutionStateText.setTextColor(solved ? colorCorrect : colorWrong);
                 
        		solutionView.setVisibility(View.VISIBLE);
        	} else {
        		solutionView.setVisibility(View.GONE);
        	}        		
        }
        
        if (solutionToggle.isChecked()) {
        	// Posted so it runs after layout, when getTop of the solution view is valid; it
        	// scrolls to 200 px above the first question's solution, clamped at 0, so a top of 150
        	// scrolls to 0.
        	answersScrollView.post(new Runnable() { @Override public void run() {
            	// Reads currentIndex when the post runs, not when it was queued.
            	QuestionGroupContent page = questions.get(currentIndex);
        		if (page.hasQuestions) {
    				QuestionContent question = page.getQuestions().get(0);
    				View solutionView = solutionViews.get(question);
    				answersScrollView.smoothScrollTo(0, Math.max(solutionView.getTop() - 200, 0));
        		}
            } } );
        }
	}

    /**
     * Fills a row from the images_text_images_list_row layout: thumbnails before the text, the
     * text in the given color, then thumbnails after it. Each thumbnail strip is only made visible
     * when files exist for that placement, and the text view is hidden when the text is null or
     * empty.
     */
    public static View bindTextContent(FileTextContent item, int textColor, View row) {

		if (item.hasFiles(FilePlacement.BEFORE_TEXT_CONTENT)) {
			LinearLayout thumbnailList = (LinearLayout) row.findViewById(ViewIds.thumbnailListBeforeTextContent);
			addFileThumbnails(item, FilePlacement.BEFORE_TEXT_CONTENT, thumbnailList);
			
			View scroller = row.findViewById(ViewIds.imageScrollerBeforeTextContent);
			scroller.setVisibility(View.VISIBLE);
		}

		TextView textDescription = (TextView) row.findViewById(ViewIds.textContent);
		Spanned text = item.getSpannedText();
		textDescription.setGravity(Gravity.CENTER_VERTICAL);
		textDescription.setText(text);
		textDescription.setTextColor(textColor);
		textDescription.setVisibility((text == null || text.length() == 0) ? View.GONE : View.VISIBLE);

		if (item.hasFiles(FilePlacement.AFTER_TEXT_CONTENT)) {
			LinearLayout thumbnailList = (LinearLayout) row.findViewById(ViewIds.thumbnailListAfterTextContent);
			addFileThumbnails(item, FilePlacement.AFTER_TEXT_CONTENT, thumbnailList);
			
			View scroller = row.findViewById(ViewIds.imageScrollerAfterTextContent);
			scroller.setVisibility(View.VISIBLE);
		}
		
		return row;
	}

	/**
	 * Images are shown as themselves; videos, audios and documents each get a single fixed icon,
	 * in that order.
	 */
	private static void addFileThumbnails(FileTextContent item, FilePlacement placement, LinearLayout thumbnailList) {
	    addThumbnailList(thumbnailList, item.getImages(placement), true, null);
	    addThumbnailList(thumbnailList, item.getVideos(placement), false, new PoiMedia(DrawableRes.play_video, FileTextContent.imageWidth, FileTextContent.imageHeight, "Videos", ""));
	    addThumbnailList(thumbnailList, item.getAudios(placement), false, new PoiMedia(DrawableRes.play_sound, FileTextContent.imageWidth, FileTextContent.imageHeight, "Audio", ""));
	    addThumbnailList(thumbnailList, item.getDocuments(placement), false, new PoiMedia(DrawableRes.show_documents, FileTextContent.imageWidth, FileTextContent.imageHeight, "Documents", ""));
    }
    
	public static View bindTextContentDefaultColor(FileTextContent item, View row) {
	    return bindTextContent(item, AppHelper.getColorRes(ColorRes.black), row);
	}

	// Adds a thumbnail per item; unless the actual items are shown, only the first one gets the replacement icon
	private static void addThumbnailList(final LinearLayout linearLayout, final List items, final boolean showActualItems, final PoiMedia replacementItem) { 
	    // The views are created inside a runnable handed to AppHelper.runOnUiThread, so they are
	    // added from the UI thread.
	    AppHelper.runOnUiThread(new Runnable() { @Override public void run() {
	    	linearLayout.getHeight();
	    	
			for (final Object o : items) {
				// Each element of items must be a PoiMedia, or this cast fails.
				final PoiMedia item = (PoiMedia) o;

				ImageView imageView = new ImageView(linearLayout.getContext());
				imageView.setAdjustViewBounds(true);
				linearLayout.addView(imageView);
				LinearLayout.LayoutParams manager = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				manager.setMargins((int) AppHelper.getDimensionRes(DimenRes.poi_detail_product_icon_margin), 0, 0, 0);
				imageView.setLayoutParams(manager);
				imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

				if (replacementItem == null) {
					item.fillImageView(imageView);
				} else {
					replacementItem.fillImageView(imageView);
				}

				imageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens the shared gallery with the whole list, starting at this item;
						// images get a zoomable binder and other media a plain one.
						galleryOverlay.setupInfoScreenPicDialog("", items, item.isImage() ? new ZoomAwarePhotoBinder() : new PhotoBinder(), items.indexOf(item));
						galleryOverlay.setInfoScreenVisible(true);
					}
				});

				// Returning from run after the first item leaves one icon per media kind, which
				// opens the gallery at that first entry; an empty list adds nothing.
				if (!showActualItems) {
					return;
				}
			}
		} } );
    }
	
	/**
	 * Back first closes an open gallery; otherwise it sets RESULT_OK with the category id and then
	 * lets the default handling finish the activity.
	 */
	@Override
	public void onBackPressed() {
		if (galleryOverlay.isInfoScreenShown()) {
			galleryOverlay.setInfoScreenVisible(false);
		} else {
			finishQuiz(true);
			super.onBackPressed();
		}
	}
}
