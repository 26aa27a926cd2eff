/*
 * Drives the detail screen for one point of interest: a header, a tab pager for description,
 * questions, forms and notes, notice and description web views, a tag list, media galleries and
 * buttons that capture picture, voice, video or text notes. The constructor waits on a background
 * thread for the database, then builds every view on the UI thread and sets active, which later
 * calls check before doing anything. showInterest is the entry point: it refreshes the header,
 * loads web content, tabs, media and tags the first time a POI is shown, and releases them when
 * the screen is hidden. Notes are files in the POI's notes directory whose last number groups the
 * files of one note; drawLayer triggers the list reloads, and started activities report back
 * through onActivityResult under the request codes declared at the top.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import at.ixdavan.bauinf.db.poi.AdditionalInfo;
import at.ixdavan.bauinf.db.poi.FileStore;
import at.ixdavan.bauinf.db.poi.MimeType;

import com.beltavio.android.backend.backendAccess.DatabaseManager;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.utils.ResultListener;
import com.beltavio.android.backend.views.layers.Layer;
import com.beltavio.android.backend.views.util.WrapMultilineTextView;
import com.beltavio.android.lbs.ColorRes;
import com.beltavio.android.lbs.DrawableRes;
import com.beltavio.android.lbs.Layouts;
import com.beltavio.android.lbs.ResourceIds;
import com.beltavio.android.lbs.ViewIds;
import com.beltavio.android.lbs.activities.FormSpaceManagement;
import com.beltavio.android.lbs.activities.LbsActivity;
import com.beltavio.android.lbs.activities.PoiFormInput;
import com.beltavio.android.lbs.activities.PoiQuestionsQuiz;
import com.beltavio.android.lbs.poi.PoiForm;
import com.beltavio.android.lbs.poi.MediaItem;
import com.beltavio.android.lbs.poi.ObjectOfInterest;
import com.beltavio.android.lbs.poi.PoiMedia;
import com.beltavio.android.lbs.poi.WebLinkItem;
import com.beltavio.android.lbs.views.LbsViewController;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayout;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves both as the ResultListener for activities started through
 * startActivityForResultWithCallback and as a Layer drawn by the map view, passing drawLayer on to
 * the header buttons it collects in layers.
 */
public class InfoScreenLayout extends LinearLayout implements ResultListener, Layer {
	static final String TAG = InfoScreenLayout.class.getSimpleName();
	/**
	 * Width and height in pixels of the square thumbnails built here for documents, note media and
	 * sound or video icons.
	 */
	private static final int thumbnailSize = 220;

	/**
	 * Each capture kind has two codes from AppHelper.nextId, one for the runtime permission
	 * request and one for the capture activity itself.
	 */
	public static final int PERMISSION_CAMERA_PICTURE = AppHelper.nextId();
	private static final int REQUEST_PICTURE = AppHelper.nextId();

	public static final int PERMISSION_RECORD_AUDIO = AppHelper.nextId();
	private static final int REQUEST_VOICE = AppHelper.nextId();

	public static final int PERMISSION_CAMERA_VIDEO = AppHelper.nextId();
	private static final int REQUEST_VIDEO = AppHelper.nextId();

	/**
	 * Milliseconds most button handlers wait through postDelayed before acting, for example before
	 * starting the quiz or the form space activity.
	 */
	private static final int defaultDelay = 500;
	private static final boolean enableGestures = true;
	private static final boolean enableQuiz = true;

	/**
	 * Assigned in the constructor by casting the inflating context, so this view can only be
	 * inflated inside an LbsActivity.
	 */
	LbsActivity activity = null;
	/**
	 * Stays false until the database has started and initViews has run; updateHeader and
	 * showInterest do nothing until then.
	 */
	boolean active = false;

	// -- begin fields for the speech synthesis API ---------------
	volatile AudioGuideSpeaker speaker;
	// -- end fields for the speech synthesis API ------------------
	// allowed form of the keys used in note file names
	static final Pattern keyPattern = Pattern.compile("[a-z0-9_-]{1,64}");

	// --- begin fields for the note taking logic ---------------
	ToggleButton noticeToggle;

	private AlertDialog.Builder dialogBuilder;
	private EditText noteInputField;
	private View editDescriptionButton;

	private final String noteSeparator = "_note_";
	File pendingFile = null; // most recently allocated file for a captured media note
	/**
	 * Scratch value overwritten for each file that nextNoteNumber scans.
	 */
	private int currentFileNumber;
	ChildScrollableScrollView infoScrollView;
	private ExpandableListView notesList;
	private NoteListAdapter notesAdapter;

	private QuestionListAdapter questionsAdapter;
	private ExpandableListView questionsList;

	FormListAdapter formsAdapter;
	private ExpandableListView formsList;

	private TextView childrenCountText;

	MediaGalleryOverlay miniGallery;
	private LinearLayout thumbnailList;
	View descriptionStartPanel;
	private View buttonPanel;
	View infoButtons;
	MediaGalleryOverlay galleryOverlay;

	private View playerView;
	private View playerSpaceTop;
	private View playerCloseFrame;
	private View playerSpaceBottom;
	View playerSpace;

	// --- end fields for the note taking logic ---------------

	private ViewPager tabPager;
	private View descriptionTab;
	private View questionsTab;
	private View formsTab;
	private View notesTab;

	// ---------BEGIN NOTICE WEBVIEW (DRAWER) FIELDS ----------
	private RelativeLayout noticeFrame;
	private TextView noticeCountBadge;

	private static final int previewSizeLarge = 800;
	private static final int previewSizeMedium = 800;
	private LinearLayout noticeWebViewStub;
	private RelativeLayout infoWebViewStub;
	private View tagsFrame;
	private FlexboxLayout tagsList;
	/**
	 * One web view per notice HTML of the current POI, filled in loadContent and emptied in
	 * clearWebViews; updateNoticeFrame sums their content heights.
	 */
	private List<WebView> noticeWebViews = new ArrayList<WebView>();
	WebView descriptionWebView = null;
	private View expandNoticeButton = null;
	private View collapseTagButton = null;

	/**
	 * Page positions set by setupTabs in the fixed order description, questions, forms, notes; -1
	 * marks a tab the current POI does not have.
	 */
	int descriptionTabIndex = -1;
	private int questionsTabIndex = -1;
	private int formsTabIndex = -1;
	private int notesTabIndex = -1;
	// ---------END NOTICE WEBVIEW (DRAWER) FIELDS ----------

	private boolean controllerWasOpen = false;

	/**
	 * The layout is inflated at once, but the view lookups wait until the database is ready,
	 * because the tab setup and content depend on it.
	 */
	public InfoScreenLayout(Context ctx, AttributeSet attss) {
		super(ctx, attss);
		activity = (LbsActivity) ctx;
		addView(LayoutInflater.from(ctx).inflate(Layouts.info_screen_layout, null));
		// views are initialised once the database has started up
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// waitForStartup blocks this daemon thread rather than the UI thread; if it
				// reports failure initViews never runs and active stays false, so the screen
				// ignores all later calls.
				final boolean ready = DatabaseManager.waitForStartup();
				AppHelper.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (ready) {
							initViews();
							active = true;
						}
					}
				});
			}
		});
		// As a daemon thread a pending database wait does not keep the process alive.
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Looks up every child view and wires its listeners; must run on the UI thread and only once,
	 * because it also adds the four tab pages to the pager.
	 */
	void initViews() {
		galleryOverlay = (MediaGalleryOverlay) findViewById(ViewIds.galleryOverlay);
		tabPager = (ViewPager) findViewById(ViewIds.poiDetailsTabContentPager);
		PagerTabStrip pts = (PagerTabStrip) findViewById(ViewIds.poiDetailsTabStrip);
		pts.setTabIndicatorColor(AppHelper.getColorRes(ColorRes.app_color_poi_navi_symbols));
		pts.setDrawFullUnderline(true);
		LayoutInflater inflater = LayoutInflater.from(activity);

		descriptionTab = inflater.inflate(Layouts.description_tab, null);// "DESCRIPTION"
		questionsTab = inflater.inflate(Layouts.questions_tab, null);// "QUESTIONS"
		formsTab = inflater.inflate(Layouts.forms_tab, null);// "FORMS"
		notesTab = inflater.inflate(Layouts.notes_tab, null);// "NOTES"

		//Build up the views for the tabs (or Pages) we will need
		tabPager.addView(descriptionTab);
		tabPager.addView(questionsTab);
		tabPager.addView(formsTab);
		tabPager.addView(notesTab);
		// All four tabs are offered at first; loadContent calls setupTabs again with what the
		// current POI actually has.
		setupTabs(true, true, true, true);

		infoScrollView = (ChildScrollableScrollView) findViewById(ViewIds.poiInfosScrollview);

		// ------BEGIN QUESTIONS EXPANDABLE LIST VIEW--------------------------
		questionsList = (ExpandableListView) findViewById(com.beltavio.android.lbs.ViewIds.questionsViewListView);
		questionsList.setExpanded(false);
		questionsAdapter = new QuestionListAdapter(questionsList, activity, this);
		questionsList.setAdapter(questionsAdapter);

		// --- questions quiz button acts as the list header
		View quizBtnFrame = findViewById(ViewIds.quizBtnPanel);
		quizBtnFrame.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (enableQuiz) {
					// The quiz is started for the POI's category id; its result comes back under
					// PoiQuestionsQuiz.requestCode, which makes onActivityResult invalidate the
					// question list.
					postDelayed(new Runnable() {
						@Override
						public void run() {
							Intent quizAction = new Intent(activity, PoiQuestionsQuiz.class);
							quizAction.putExtra(PoiQuestionsQuiz.POI_CATEGORY_EXTRA_KEY,
									getInterest().getCategory().getId());
							activity.startActivityForResultWithCallback(quizAction, PoiQuestionsQuiz.requestCode,
									InfoScreenLayout.this);
						}
					}, defaultDelay);
				}
			}
		});
		// ------END QUESTIONS EXPANDABLE LIST VIEW--------------------------

		// ------BEGIN FORMS EXPANDABLE LIST VIEW--------------------------
		formsList = (ExpandableListView) findViewById(com.beltavio.android.lbs.ViewIds.formsViewListView);
		formsList.setExpanded(false);
		formsAdapter = new FormListAdapter(formsList, activity, this);
		formsList.setAdapter(formsAdapter);

		// --- new forms view button acts as the list header
		View newFormButtonFrame = findViewById(ViewIds.newFormBtnPanel);
		newFormButtonFrame.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Started with startActionId, so onActivityResult afterwards opens a new entry of
				// the POI's first form file.
				postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent newFormsAction = new Intent(activity, FormSpaceManagement.class);
						newFormsAction.putExtra("poi_category_context_key",
								getInterest().getCategory().getId());
						newFormsAction.putExtra(FormSpaceManagement.startActionKey, FormSpaceManagement.startActionId);
						activity.startActivityForResultWithCallback(newFormsAction, FormSpaceManagement.startActionId,
								InfoScreenLayout.this);
					}
				}, defaultDelay);
			}
		});

		final View sendFormButtonFrame = findViewById(ViewIds.shareSpaceButton);
		sendFormButtonFrame.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same activity without the start action extra; finishActionId makes
				// onActivityResult refresh forms and questions.
				postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent sendFormsAction = new Intent(activity, FormSpaceManagement.class);
						sendFormsAction.putExtra("poi_category_context_key",
								getInterest().getCategory().getId());
						activity.startActivityForResultWithCallback(sendFormsAction, FormSpaceManagement.finishActionId,
								InfoScreenLayout.this);
					}
				}, defaultDelay);
			}
		});
		// In debuggable builds a long press starts the same send flow at once, without the delay.
		if (AppHelper.isDebuggable()) {
			sendFormButtonFrame.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					Intent sendFormsAction = new Intent(activity, FormSpaceManagement.class);
					sendFormsAction.putExtra("poi_category_context_key",
							getInterest().getCategory().getId());
					activity.startActivityForResultWithCallback(sendFormsAction, FormSpaceManagement.finishActionId,
							InfoScreenLayout.this);
					return true;
				}
			});
		}

		final View formsStateFrame = findViewById(ViewIds.formStateActionIndicator);
		formsStateFrame.setVisibility(View.GONE);
		// A click starts the form space activity under ACTION_SEND_FORM, which onActivityResult
		// handles by refreshing forms and questions.
		formsStateFrame.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent sendFormsAction = new Intent(activity, FormSpaceManagement.class);
						sendFormsAction.putExtra("poi_category_context_key",
								getInterest().getCategory().getId());
						activity.startActivityForResultWithCallback(sendFormsAction, PoiFormInput.ACTION_SEND_FORM,
								InfoScreenLayout.this);
					}
				}, defaultDelay);
			}
		});
		// ------END FORMS EXPANDABLE LIST VIEW--------------------------

		// ------BEGIN NOTES EXPANDABLE LIST VIEW--------------------------
		notesList = (ExpandableListView) findViewById(ViewIds.notesViewListView);
		notesList.setExpanded(false);
		notesAdapter = new NoteListAdapter(notesList, activity);
		notesList.setAdapter(notesAdapter);
		// ------END NOTES EXPANDABLE LIST VIEW--------------------------

		editDescriptionButton = findViewById(ViewIds.btnEditPoiFrameDescription);
		editDescriptionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				postDelayed(new Runnable() {
					@Override
					public void run() {
					}
				}, defaultDelay);
			}
		});
		View closeButton = findViewById(ViewIds.btnCloseInfoFrameDescription);
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// resetOverlays returns the view controller through which the info screen is
				// hidden.
				activity.resetOverlays().setInfoScreenVisibility(false);
			}
		});

		// ---------BEGIN NOTICE WEBVIEW (DRAWER) FIELDS ----------
		noticeFrame = (RelativeLayout) findViewById(ViewIds.poiNoticeFrame);
		noticeCountBadge = (TextView) findViewById(ViewIds.poiInfoNoticeCountBadge);
		noticeWebViewStub = (LinearLayout) findViewById(ViewIds.noticeWebViewStub);
		noticeToggle = (ToggleButton) findViewById(ViewIds.toggleNoticeDetails);
		// Starting checked means the first setChecked(false) in loadContent changes the state and
		// so fires the change listener.
		noticeToggle.setChecked(true);
		OnClickListener expandNoticeListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both bottom buttons share this listener; toggling fires the checked-change
				// listener below, which resizes the notice area.
				noticeToggle.toggle();//toggle the state
			}
		};
		expandNoticeButton = findViewById(ViewIds.expandNoticeDetailsBottom);
		expandNoticeButton.setOnClickListener(expandNoticeListener);
		collapseTagButton = findViewById(ViewIds.collapseTagDetailsBottom);
		collapseTagButton.setOnClickListener(expandNoticeListener);


		noticeToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isCollapsed) {
				// The checked state is passed straight on as isCollapsed.
				updateNoticeFrame(isCollapsed);
			}
		});

		infoWebViewStub = (RelativeLayout) findViewById(ViewIds.infoWebViewStub);

		tagsList = (FlexboxLayout) findViewById(ViewIds.poiTagsList);
		tagsList.setFlexDirection(FlexDirection.ROW);

		tagsFrame = findViewById(ViewIds.poiInfoTagsFrame);
		// ---------END NOTICE WEBVIEW (DRAWER) FIELDS ----------

		// the horizontal scrolling menu (thumbnail preview)
		miniGallery = (MediaGalleryOverlay) findViewById(ViewIds.miniGallery);

		thumbnailList = (LinearLayout) findViewById(ViewIds.thumbnailList);

		descriptionStartPanel = findViewById(ViewIds.poiDescriptionInfoStartPanel);
		buttonPanel = findViewById(ViewIds.btnPanel);
		infoButtons = findViewById(ViewIds.infoButtons);

		tabPager.clearOnPageChangeListeners();
		tabPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int page) {
				// the info buttons belong to the description tab only
				boolean isDescriptionPage = descriptionTabIndex >= 0 && page == descriptionTabIndex;

				int upVisibility = (isDescriptionPage) ? View.VISIBLE : View.GONE;

				infoButtons.setVisibility(upVisibility);
			}

		});

		// the fullscreen mediaplayer preview
		playerView = findViewById(ViewIds.player);
		playerSpaceTop = findViewById(ViewIds.descriptionPlayerControlsSpaceTop);
		playerCloseFrame = findViewById(ViewIds.descriptionPlayerCloseOverlayBtnFrame);
		playerSpaceBottom = findViewById(ViewIds.descriptionPlayerControlsSpaceBottom);
		playerSpace = findViewById(ViewIds.descriptionPlayerControlsSpace);

		View infoTakePicBtn = findViewById(ViewIds.btnTakePictureFrame);
		infoTakePicBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null argument makes the capture method check the runtime permission itself
				// before allocating the note file.
				takePicture(null);
			}
		});

		View recordSoundBtn = findViewById(ViewIds.btnVoiceRecordFrame);
		recordSoundBtn.setVisibility(View.VISIBLE);
		recordSoundBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				recordVoice(null);
			}
		});
		
		View recordVideoBtn = findViewById(ViewIds.btnVideoRecordFrame);
		recordVideoBtn.setVisibility(View.VISIBLE);		
		recordVideoBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				recordVideo(null);
			}
		});
		
		View infoTakeNoteBtn = findViewById(ViewIds.btnTakeNoteFrame);
		infoTakeNoteBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showTextNoteDialog();
			}
		});

		showPicturesButton = findViewById(ViewIds.btnShowPicturesView);
		showPicturesButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Scrolls to the top, then after the delay stops sound and opens the media details
				// on the image items alone, without player controls.
				AppHelper.scrollToTop(infoScrollView, defaultDelay);
				postDelayed(new Runnable() {
					@Override
					public void run() {
						activity.getPlayerOverlay().stopSound();
						activity.getPlayerOverlay().setPlayerControlsVisible(false);
						activity.getPlayerOverlay().setMediaList(true, activity.getPlayerOverlay().imageItems);
						activity.getPlayerOverlay().startOnResume = true;
						activity.openMediaDetails();
					}
				}, defaultDelay);
			}
		});

		playVideosButton = findViewById(ViewIds.btnPlayVideosView);
		playVideosButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same as the pictures button but with the video items and with player controls
				// shown.
				AppHelper.scrollToTop(infoScrollView, defaultDelay);
				postDelayed(new Runnable() {
					@Override
					public void run() {
						activity.getPlayerOverlay().stopSound();
						activity.getPlayerOverlay().setPlayerControlsVisible(true);
						activity.getPlayerOverlay().setMediaList(true, activity.getPlayerOverlay().videoItems);
						activity.getPlayerOverlay().startOnResume = true;
						activity.openMediaDetails();
					}
				}, defaultDelay);
			}
		});

		playSoundButton = findViewById(ViewIds.btnPlaySoundView);
		playSoundButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the other media buttons this acts at once: with at least one sound it
				// plays the first one in the inline player, otherwise it falls back to the media
				// details screen.
				AppHelper.scrollToTop(infoScrollView, defaultDelay);

				activity.getPlayerOverlay().setPlayerControlsVisible(true);
				activity.getPlayerOverlay().setMediaList(true, activity.getPlayerOverlay().soundItems);
				if (activity.getPlayerOverlay().soundAdapter.getCount() > 0)
				{
					activity.getPlayerOverlay().soundItemClicked(activity.getPlayerOverlay().soundItems.get(0));
					togglePlayer(true);
				} else {
					activity.openMediaDetails();
				}
			}
		});

		showDocumentsButton = findViewById(ViewIds.btnShowDocumentsView);
		showDocumentsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AppHelper.scrollToTop(infoScrollView, defaultDelay);
				postDelayed(new Runnable() {
					@Override
					public void run() {
						// Opens the media details with the overlay's current media list, only
						// stopping sound and hiding controls.
						activity.getPlayerOverlay().stopSound();
						activity.getPlayerOverlay().setPlayerControlsVisible(false);
						activity.getPlayerOverlay().startOnResume = true;
						activity.openMediaDetails();
					}
				}, defaultDelay);
			}
		});

		showLinksButton = findViewById(ViewIds.btnShowExternalLinksView);
		showLinksButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AppHelper.scrollToTop(infoScrollView, defaultDelay);
				// showWebLinks returns without a dialog when the POI has no web links.
				showWebLinks();
			}
		});

		shareWebButton = findViewById(ViewIds.btnShareWebPoi);
		shareWebButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				postDelayed(new Runnable() {
					@Override
					public void run() {
						shareWebPoi();
					}
				}, defaultDelay);
			}
		});

		readOutFrame = findViewById(ViewIds.btnReadOutWebviewFrame);
		buttonBarDivider = findViewById(ViewIds.buttonBarDivider);

		goIntoCategoryButton = findViewById(ViewIds.infoGoIntoCategory);
		goIntoCategoryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				postDelayed(new Runnable() {
					@Override
					public void run() {
						activity.goToCategory(getInterest().getCategory().getId(), null);
					}
				}, defaultDelay);
			}
		});
		childrenCountText = (TextView) findViewById(ViewIds.infoChildrenCount);

		// swipe gestures on the notes and description labels
		View poiInfoPanelNotes = findViewById(ViewIds.poiInfoPanelNotes);
		poiInfoPanelNotes.setClickable(true);
		// One detector is shared by both panels and hands recognised gestures to
		// SwipeGestureListener for this layout.
		final GestureDetector swipeGestureDetector = new GestureDetector(new SwipeGestureListener(this));
		poiInfoPanelNotes.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every touch is consumed by returning true, but only events that
				// AppHelper.hasMoved accepts are fed to the detector.
				if (AppHelper.hasMoved(event) && enableGestures) {
					swipeGestureDetector.onTouchEvent(event);
				}
				return true;
			}
		});
		View descriptionInfoPanelDescription = findViewById(ViewIds.poiInfoPanelDescription);
		descriptionInfoPanelDescription.setClickable(true);
		descriptionInfoPanelDescription.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (AppHelper.hasMoved(event) && enableGestures) {
					swipeGestureDetector.onTouchEvent(event);
				}
				return true;
			}
		});

		contextText = (TextView) findViewById(ViewIds.descriptionContextText);
		headlineIcon = (ImageView) findViewById(ViewIds.descriptionHeadlineIcon);
		headlineText = (TextView) findViewById(ViewIds.descriptionHeadlineText);
		sublineText = (TextView) findViewById(ViewIds.descriptionSublineText);

		addToMyListButton = (PoiButtonAddToMyList) findViewById(ViewIds.addToMyList);
		buttonBar = (PoiButtonBarBase) findViewById(ViewIds.poiButtonBarBase);
		// These two header buttons are drawn through drawLayer and receive the POI in
		// updateHeader.
		layers.add(addToMyListButton);
		layers.add(buttonBar);

		showPoiInfoButton = findViewById(ViewIds.poiActionShowPoiInfo);

		postInvalidate();
	}

	/**
	 * Sizes the notice area once its web views have laid out content, letting notices taller than
	 * 80dp in total be clipped to 80dp. With isCollapsed false the stub gets exactly the threshold
	 * height and the expand button shows; with true it wraps its content and the collapse button
	 * shows. Without any notice web view nothing changes.
	 */
	private void updateNoticeFrame(final boolean isCollapsed) {
		if (noticeWebViews.size() > 0) {
			// The frame is hidden during resizing and shown again at the end, so it never appears
			// at a stale height.
			noticeFrame.setVisibility(View.INVISIBLE);
			int collapseTreshold = AppHelper.dpToPx(80);
			int contentHeightSum = 0;
			for (WebView noticeWebView : noticeWebViews) {
				int viewHeight = noticeWebView.getContentHeight();
				if (viewHeight > 0) {
					contentHeightSum += viewHeight;
				} else {
					// A single view without content yet resets the whole sum to 0, which sends
					// control into the retry below.
					contentHeightSum = 0;
					break;
				}
			}

			// content not laid out yet, try again later
			if (contentHeightSum == 0) {
				// The retry is posted on the view controller after 300 ms and repeats, with the
				// same argument, until every notice view reports a height.
				activity.resetOverlays().postDelayed(new Runnable() {
					@Override
					public void run() {
						updateNoticeFrame(isCollapsed);
					}
				}, 300);
				return;
			}
			// Example at density 2, threshold 160 px: heights 100 and 90 sum to 190, so with
			// isCollapsed false the stub is clipped to 160 px, while true lets it wrap all 190.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					!isCollapsed && contentHeightSum > collapseTreshold ? collapseTreshold
							: LayoutParams.WRAP_CONTENT);

			noticeWebViewStub.setLayoutParams(params);
			// At or below the threshold there is nothing to expand, so both buttons hide and the
			// toggle is disabled.
			if (contentHeightSum > collapseTreshold) {
				expandNoticeButton.setVisibility(!isCollapsed ? View.VISIBLE : View.GONE);
				collapseTagButton.setVisibility(isCollapsed ? View.VISIBLE : View.GONE);
				noticeToggle.setEnabled(true);
			} else {
				expandNoticeButton.setVisibility(View.GONE);
				collapseTagButton.setVisibility(View.GONE);
				noticeToggle.setEnabled(false);
			}
			noticeFrame.setVisibility(View.VISIBLE);
		}
	}

	View readOutFrame;
	View showPicturesButton;
	View playVideosButton;
	View playSoundButton;
	View showDocumentsButton;
	View showLinksButton;
	View shareWebButton;
	private View buttonBarDivider;

	/**
	 * Opens PoiFormInput on the given form by its position in the POI's form list; a form not
	 * found there (index -1) opens nothing. The result returns under ACTION_EDIT_FORM.
	 */
	private void openPoiForm(PoiForm formInstance, ObjectOfInterest foi) {
		int formIndex = foi.getPoiForms(false).indexOf(formInstance);
		if (formIndex >= 0 && formIndex < foi.getPoiForms(false).size()) {
			Intent formsAction = new Intent(activity, PoiFormInput.class);
			formsAction.putExtra("poi_category_context_key", foi.getCategory().getId());
			formsAction.putExtra("poi_form_idx", formIndex);
			activity.startActivityForResultWithCallback(formsAction, PoiFormInput.ACTION_EDIT_FORM, this);
		}
	}

	/**
	 * Lists the web links of the POI; the chosen one opens in the browser.
	 */
	private void showWebLinks() {
		final List<WebLinkItem> links = getInterest().getWebLinks();
		if (links.isEmpty()) {
			return;
		}
		String[] titles = new String[links.size()];
		for (int i = 0; i < titles.length; i++) {
			String title = links.get(i).getTitle();
			// A link with a null or empty title is listed by its description instead.
			titles[i] = title != null && !title.isEmpty() ? title : links.get(i).getDescription();
		}
		new AlertDialog.Builder(activity)
				.setItems(titles, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The tapped index maps back to the same position in links, whose item
						// shares itself.
						links.get(which).share();
					}
				})
				.show();
	}

	/**
	 * Shares the share link of the POI with an app the user picks.
	 */
	private void shareWebPoi() {
		// Without a share link the button does nothing; chooser title and subject are the POI
		// label and the text is the link's description.
		WebLinkItem link = getInterest().getShareLink();
		if (link != null) {
			Intent send = new Intent(Intent.ACTION_SEND);
			send.setType("text/plain");
			send.putExtra(Intent.EXTRA_SUBJECT, getPoiName());
			send.putExtra(Intent.EXTRA_TEXT, link.getDescription());
			activity.startActivity(Intent.createChooser(send, getPoiName()));
		}
	}

	private void togglePlayer(boolean visible) {
		setPlayerVisible(visible);
	}

	/**
	 * Allocates the next numbered .png note file and starts a camera capture with it under
	 * REQUEST_PICTURE. With a null argument the camera permission is checked first on Android 6
	 * and later, returning when it is not granted; on older systems it counts as granted. Any
	 * exception, including from file creation, ends in the camera-not-available toast.
	 */
	public void takePicture(Boolean hasPermission) {
		if (hasPermission == null) {
			boolean granted = true;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				granted = AppHelper.checkPermission(activity, Manifest.permission.CAMERA, true,
						PERMISSION_CAMERA_PICTURE, null);
			}
			if (!granted)
				return;
			hasPermission = granted;
		}
		try {
			File dir = getInterest().getNotesDir();
			dir.mkdirs();
			// noteNumber must be set before the file name is built, because buildNoteFile reads
			// the field.
			noteNumber = nextNoteNumber(dir);
			pendingFile = pngNoteFile(dir);

            // Any earlier file of the same name is replaced by a fresh empty one; onActivityResult
            // deletes it again if the capture is cancelled.
            if (pendingFile.exists()) {
                pendingFile.delete();
            }
            pendingFile.getParentFile().mkdirs();
            pendingFile.createNewFile();

			Intent i = AppHelper.createImageCaptureIntent(hasPermission, true, activity,
					AppHelper.getStringRes(ResourceIds.take_picture), pendingFile);
			// A null intent means the helper found no way to capture, reported by a toast.
			if (i != null)
				activity.startActivityForResultWithCallback(i, REQUEST_PICTURE, this);
			else
				AppHelper.showLongToast(AppHelper.getStringRes(ResourceIds.camera_not_available));
		} catch (Exception ex) {
			AppHelper.showLongToast(AppHelper.getStringRes(ResourceIds.camera_not_available));
		}
	}
	
	/**
	 * Same flow as takePicture with the RECORD_AUDIO permission, a .3gp note file and
	 * REQUEST_VOICE.
	 */
	public void recordVoice(Boolean hasPermission) {
        if (hasPermission == null) {
        	boolean granted = true;
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        		granted = AppHelper.checkPermission(activity, Manifest.permission.RECORD_AUDIO, true,
        				PERMISSION_RECORD_AUDIO, null);
        	}
            if (!granted) return;
            hasPermission = granted;
        }
		try {
			File dir = getInterest().getNotesDir();
			dir.mkdirs();
			noteNumber = nextNoteNumber(dir);
			pendingFile = audioNoteFile(dir);
            if (pendingFile.exists()) {
                pendingFile.delete();
            }
            pendingFile.getParentFile().mkdirs();
            pendingFile.createNewFile();
			Intent i = AppHelper.createSoundRecordIntent(hasPermission, true, activity,
					AppHelper.getStringRes(ResourceIds.record_voice), pendingFile);
			
			if (i != null)
				activity.startActivityForResultWithCallback(i, REQUEST_VOICE, this);
			else
				AppHelper.showLongToast(AppHelper.getStringRes(ResourceIds.no_mediarecorder_found));
		} catch (Exception ex) {
			AppHelper.showToast(AppHelper.getResourceEntryName(ResourceIds.no_mediarecorder_found));
		}
	}
	
	/**
	 * Same flow as takePicture with its own permission code PERMISSION_CAMERA_VIDEO, a .m4v note
	 * file and REQUEST_VIDEO.
	 */
	public void recordVideo(Boolean hasPermission) {
        if (hasPermission == null) {
        	boolean granted = true;
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        		granted = AppHelper.checkPermission(activity, Manifest.permission.CAMERA, true,
        				PERMISSION_CAMERA_VIDEO, null);
        	}
            if (!granted) return;
            hasPermission = granted;
        }
		try {
			File dir = getInterest().getNotesDir();
			dir.mkdirs();
			noteNumber = nextNoteNumber(dir);
			pendingFile = videoNoteFile(dir);
            if (pendingFile.exists()) {
                pendingFile.delete();
            }
            pendingFile.getParentFile().mkdirs();
            pendingFile.createNewFile();			

            Intent videoIntent = AppHelper.createVideoCaptureIntent(hasPermission, true, activity,
					AppHelper.getStringRes(ResourceIds.take_video), pendingFile);
            
			if (videoIntent != null)
				activity.startActivityForResultWithCallback(videoIntent, REQUEST_VIDEO, this);
			else
				AppHelper.showLongToast(AppHelper.getStringRes(ResourceIds.camera_not_available));
		} catch (Exception ex) {
			AppHelper.showToast(AppHelper.getResourceEntryName(ResourceIds.camera_not_available));
		}
	}
	private TextView contextText = null;
	private ImageView headlineIcon = null;
	private TextView headlineText = null;
	private TextView sublineText = null;
	private PoiButtonAddToMyList addToMyListButton = null;
	private PoiButtonBarBase buttonBar = null;

	private View goIntoCategoryButton = null;
	private View showPoiInfoButton = null;

	private List<Layer> layers = new ArrayList<>();
	private ObjectOfInterest lastInterest = null;
	private ObjectOfInterest currentInterest = null;

	/**
	 * Fills the header for a POI and hands it to the header buttons. The subline is chosen in
	 * order: deadline text, days until the deadline, forerun days, the POI's own subline, else
	 * hidden. Switching from one POI to a different one clears contentLoaded so the next
	 * showInterest reloads content.
	 */
	private void updateHeader(ObjectOfInterest interest) {
		if (!active)
			return;
		// Only a change away from a non-null POI resets the flag; the first POI shown keeps
		// contentLoaded as it is.
		if (currentInterest != null && !currentInterest.equals(interest))
			contentLoaded = false;
		currentInterest = interest;
		if (currentInterest != null) {
			String poiName = currentInterest.getLabel();
			// the context line names the parent; a root POI (a screen's list) has none
			ObjectOfInterest parent = currentInterest.getParent();
			// A POI without a parent gets an empty context line.
			String context = parent != null ? parent.getLabel() : "";

			String infoText = null;
			contextText.setText(context);
			// An empty label leaves the previous headline text in place.
			if (!poiName.isEmpty())
				headlineText.setText(poiName);

			boolean hasDeadline = currentInterest.isDeadlinePoi();
			Integer daysUntilDeadline = activity.getDaysUntilDeadline(currentInterest);

			if (hasDeadline) {
				Calendar date = currentInterest.getDeadline();
				// With a deadline date the text is the date, then the still string, the day count
				// and the days string in parentheses; a deadline POI without a date asks the user
				// to set one instead.
				DateFormat sdf = new SimpleDateFormat("dd.MM.yy");
				if (date != null) {
					infoText = sdf.format(date.getTime()) + " (" + AppHelper.getStringRes(ResourceIds.still) + " "
							+ daysUntilDeadline + " " + AppHelper.getStringRes(ResourceIds.days) + ")";
				} else {
					infoText = AppHelper.getStringRes(ResourceIds.click_to_set_date);
				}
			}

			String daysInfoText = null;
			String subline = currentInterest.getSublineText();

			// A null deadline color leaves the subline black.
			Integer color = activity.getDeadlineColor(daysUntilDeadline);
			Integer forerunDays = currentInterest.getNeededDays();
			sublineText.setVisibility(View.VISIBLE);
			if (color != null) {
				sublineText.setTextColor(color);
			} else {
				sublineText.setTextColor(Color.BLACK);
			}
			if (infoText != null) {
				sublineText.setText(infoText);
			} else if (daysUntilDeadline != null) {
				// Example: -1 gives the due_since string, ": 1 " and the singular day string; 5
				// gives due_in, ": 5 " and the plural string.
				String days = AppHelper.getStringRes(ResourceIds.daysn);
				if (Math.abs(daysUntilDeadline) == 1)
					days = AppHelper.getStringRes(ResourceIds.day);
				daysInfoText = (daysUntilDeadline >= 0 ? AppHelper.getStringRes(ResourceIds.due_in)
						: AppHelper.getStringRes(ResourceIds.due_since)) + ": " + Math.abs(daysUntilDeadline) + " "
						+ days;
				sublineText.setText(daysInfoText);
			} else if (forerunDays != null) {
				daysInfoText = AppHelper.getStringRes(ResourceIds.forerun) + ": " + forerunDays + " " + AppHelper.getStringRes(ResourceIds.days);
				sublineText.setText(daysInfoText);
			} else if (subline != null && !subline.isEmpty()) {
				sublineText.setText(subline);
			} else {
				sublineText.setText("");
				sublineText.setVisibility(View.GONE);
			}
			Bitmap icon = currentInterest.getIcon();
			if (icon != null) {
				headlineIcon.setImageBitmap(icon);
			} else {
				// Without its own icon the POI shows the generic info symbol, scaled to a square
				// of the icon view's maximum height.
				int dim = headlineIcon.getMaxHeight();
				icon = AppHelper.getResourceBitmap(DrawableRes.poi_action_poi_info_symbol, dim, dim);
				headlineIcon.setImageBitmap(icon);
			}
		}
		if (interest != null) {
			buttonBar.setPoi(currentInterest);
			addToMyListButton.setPoi(currentInterest);
		}
	}

	/**
	 * True once loadContent has run for the current POI; updateHeader clears it on a POI switch.
	 */
	private boolean contentLoaded = false;
	private String selectedKey = null;
	/**
	 * Numbers parsed from the note directory during the last nextNoteNumber run.
	 */
	private List<Integer> noteNumbers = new ArrayList<Integer>();
	/**
	 * Number of the note being created; buildNoteFile puts it into the file name.
	 */
	int noteNumber;
	/**
	 * Notes keyed by note number; all files sharing a number belong to one MediaItem.
	 */
	private Map<Integer, MediaItem> noteGroups = new HashMap<Integer, MediaItem>();
	/**
	 * While true, drawLayer reloads the notes, questions and forms lists and then clears it.
	 */
	private boolean listContentChanged = true;

	/**
	 * Media shown in both galleries, appended on the UI thread in refreshActions and emptied, with
	 * caches cleared, in releaseMediaItems.
	 */
	List<PoiMedia> overlayItems = new ArrayList<>();
	List<PoiMedia> categoryItems = new ArrayList<>();
	List<PoiMedia> formItems = new ArrayList<>();
	List<PoiMedia> documentItems = new ArrayList<>();
	List<PoiMedia> linkItems = new ArrayList<>();
	List<PoiMedia> soundItems = new ArrayList<>();
	WebLinkItem pendingPoiStore = null;
	private List<PoiMedia> noteItems = new ArrayList<PoiMedia>();

	/**
	 * Falls back to the activity's current POI until updateHeader has set one.
	 */
	final ObjectOfInterest getInterest() {
		return currentInterest != null ? currentInterest : activity.getCurrentPoi();
	}

	/**
	 * Key (file name) of the audio guide of the shown POI.
	 */
	private String audioKey = null;

	void setAudioKey(String key) {
		audioKey = key;
	}

	/**
	 * Shows the player controls while the audio guide plays.
	 */
	void setAudioPlaying(boolean playing) {
		togglePlayer(playing);
	}

	/**
	 * Swaps the button panel for the inline player. Showing hides the buttons as INVISIBLE,
	 * keeping their space, and installs a close button that calls back here with false; hiding
	 * stops the gallery's media first and restores the buttons.
	 */
	private void setPlayerVisible(boolean visible) {
		if (visible) {
			buttonPanel.setVisibility(View.INVISIBLE);

			playerView.setVisibility(View.VISIBLE);
			playerSpaceTop.setVisibility(View.VISIBLE);

			playerCloseFrame.setVisibility(View.VISIBLE);
			playerCloseFrame.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					setPlayerVisible(false);
				}
			});
		} else {
			galleryOverlay.stopMedia();

			playerView.setVisibility(View.INVISIBLE);

			playerCloseFrame.setVisibility(View.GONE);

			playerSpaceTop.setVisibility(View.GONE);

			buttonPanel.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Prepares a web view for HTML content and appends it to wvParent. When the parent already
	 * holds a view, a line in the notice color is added first; its height is 1dp and each margin
	 * 20 times that, so at density 2 the line is 2 px high with 40 px margins. Downloads started
	 * in the page open through ACTION_VIEW.
	 */
	private void setupWebView(final WebView webView, ViewGroup wvParent) {
		// separator line between consecutive web views
		if (wvParent.getChildCount() > 0) {
			View hline = new View(activity);
			int margin = 20;
			int height = AppHelper.dpToPx(1);
			int lm = margin * height;
			int rm = margin * height;
			int tm = margin * height;
			int bm = margin * height;
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
			layoutParams.setMargins(lm, tm, rm, bm);
			hline.setLayoutParams(layoutParams);
			hline.setBackgroundColor(AppHelper.getColorRes(ColorRes.notice_color));
			wvParent.addView(hline);
		}
		clearWebView(webView);
		webView.buildDrawingCache();
		WebSettings ws = webView.getSettings();
		ws.setPluginState(WebSettings.PluginState.ON);
		ws.setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setUseWideViewPort(false);

		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
					long contentLength) {
				Intent viewAction = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				activity.startActivity(viewAction);
			}
		});
		// The same client object is exposed to page script under the name Android and also handles
		// navigation.
		final InfoWebViewClient infoClient = new InfoWebViewClient(this);
		webView.addJavascriptInterface(infoClient, "Android");
		webView.setWebViewClient(infoClient);
		webView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean eventHandled = false;
				int action = event.getAction();
				// A cancelled touch on the focused view is treated as a followed link: when the
				// client holds a target POI the screen jumps to that POI's category and drops the
				// history. Only this case consumes the event; all others reach the web view.
				if (action == MotionEvent.ACTION_CANCEL && webView.isFocused()) {
					if (infoClient.getObjectOfInterest() != null) {
						activity.resetOverlays().setFilterMenuState(false);
						activity.goToCategory(infoClient.getObjectOfInterest().getCategory().getId(), null);
						webView.clearHistory();
					}
					eventHandled = true;//we consumed the event from a web link
				}
				return eventHandled;
			}
		});
		webView.removeAllViews();
		// The layout params must match the parent type: RelativeLayout for the description stub,
		// LinearLayout for the notice stub.
		webView.setLayoutParams(wvParent instanceof RelativeLayout ?
				new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT) :
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		wvParent.addView(webView);
	}

	/**
	 * Tears down the description and notice web views, empties both containers and hides the
	 * notice frame; called when the screen hides.
	 */
	private void clearWebViews() {
		clearWebView(descriptionWebView);
		infoWebViewStub.removeAllViews();
		for (WebView webView : noticeWebViews) {
			clearWebView(webView);
		}
		noticeWebViewStub.removeAllViews();
		noticeWebViews.clear();
		noticeFrame.setVisibility(View.GONE);
	}

	private void clearWebView(WebView webView) {
		if (webView != null) {
			webView.clearHistory();
			webView.destroyDrawingCache();
		}
	}

	/**
	 * Fills notices, description and tabs for getInterest(). New web views are created on every
	 * call, so the stubs must have been emptied by clearWebViews before a second load.
	 */
	private void loadContent() {

		// Load the current Object of Interest
		ObjectOfInterest poi = getInterest();

		noticeWebViews.clear();

		// Load the notices
		int noticeCount = poi.getNoticeCount();
		if (noticeCount > 0) {
			for (String noticeHtml : poi.getNotices()) {
				WebView noticeWebView = new WebView(activity);
				setupWebView(noticeWebView, noticeWebViewStub);
				noticeWebViews.add(noticeWebView);
				// Each notice gets its own view, appended below the previous one with a separator
				// line.
				noticeWebView.loadDataWithBaseURL("relative", noticeHtml, "text/html", "UTF-8", null);
				noticeWebView.clearHistory();
			}

			noticeCountBadge.setText("" + noticeCount);
			// Called directly because setChecked(false) fires the listener only when the toggle
			// was still checked, which is true only until the first load.
			updateNoticeFrame(false);
			noticeToggle.setChecked(false);
		} else
			noticeFrame.setVisibility(View.GONE);

		// Load the description
		descriptionWebView = new WebView(activity);
		setupWebView(descriptionWebView, infoWebViewStub);
		String description = poi.getHtmlInfo();
		boolean hasDescription = poi.hasHtmlInfo();
		boolean hasQuiz = poi.hasQuestions();
		boolean hasForms = poi.hasForms() || poi.hasPoiForms();
		boolean hasNotes = poi.hasNotesFiles();
		// The tabs are rebuilt before the description loads; forms count when the POI has either
		// forms or POI forms.
		setupTabs(hasDescription, hasQuiz, hasForms, hasNotes);
		descriptionWebView.loadDataWithBaseURL("relative", description, "text/html", "UTF-8", null);
		descriptionWebView.clearHistory();
		// Focus goes to the first notice when there is one, else to the description.
		if (noticeWebViews.size() > 0)
			noticeWebViews.get(0).requestFocus();
		else
			descriptionWebView.requestFocus();
	}

	/**
	 * A description counts only when it is non-null, non-empty and differs from
	 * ObjectOfInterest.NO_DESCRIPTION; refreshActions uses this to decide on read out.
	 */
	public boolean hasDescription() {
		String desc = getInterest().getDescription();
		boolean descriptionEmpty = desc == null || desc.isEmpty() || desc.equals(ObjectOfInterest.NO_DESCRIPTION) || desc.length() <= 0;
		return !descriptionEmpty;
	}

	/**
	 * Rebuilds the pager adapter from the tabs present, assigning indices in fixed order. Example:
	 * description, forms and notes without questions give indices 0, 1 and 2, with
	 * questionsTabIndex -1.
	 */
	private ViewPager setupTabs(boolean hasDescription, boolean hasQuestions, boolean hasForms, boolean hasNotes) {
		tabPager.setAdapter(null);

		List<Drawable> drawables = new ArrayList<>();
		List<String> titles = new ArrayList<>();
		List<View> pages = new ArrayList<>();

		if (hasDescription) {
			descriptionTabIndex = pages.size();
			pages.add(descriptionTab);
			titles.add(AppHelper.getStringRes(ResourceIds.html_tab_indicator));
			drawables.add(AppHelper.getDrawableRes(DrawableRes.poi_description_symbol));

		} else {
			descriptionTabIndex = -1;
		}

		if (hasQuestions) {
			questionsTabIndex = pages.size();
			pages.add(questionsTab);
			titles.add(AppHelper.getStringRes(ResourceIds.questions_tab_indicator));
			drawables.add(AppHelper.getDrawableRes(DrawableRes.question_mark));
		} else {
			questionsTabIndex = -1;
		}
		if (hasForms) {
			formsTabIndex = pages.size();
			pages.add(formsTab);
			titles.add(AppHelper.getStringRes(ResourceIds.forms_tab_indicator));
			drawables.add(AppHelper.getDrawableRes(DrawableRes.show_forms_info_symbol));
		} else {
			formsTabIndex = -1;
		}
		if (hasNotes) {
			notesTabIndex = pages.size();
			pages.add(notesTab);
			titles.add(AppHelper.getStringRes(ResourceIds.notes_tab_indicator));
			drawables.add(AppHelper.getDrawableRes(DrawableRes.show_notes_info_symbol));
		} else {
			notesTabIndex = -1;
		}
		// infoButtons is still null during the call from initViews, which runs before that view is
		// looked up.
		if (infoButtons != null) {
			infoButtons.setVisibility(descriptionTabIndex >= 0 && tabPager.getCurrentItem() == descriptionTabIndex
					? View.VISIBLE
					: View.GONE);
		}

		TabPagerAdapter dataAdapter = new TabPagerAdapter(pages, titles, drawables);
		tabPager.setAdapter(dataAdapter);
		// The pager goes back to its first page whenever it has children.
		if (tabPager.getChildCount() > 0) {
			tabPager.setCurrentItem(0);
		}
		return tabPager;
	}

	/**
	 * Runs on every draw of the layer: reloads the lists while flagged, draws the header buttons,
	 * and updates the go-into-category button only when the POI differs from the last one seen,
	 * showing its child count.
	 */
	@Override
	public void drawLayer(Canvas canvas) {
		if (listContentChanged) {
			refreshNotes();
			refreshQuestions();
			refreshForms();
			refreshNotes();
			// Cleared only after all lists reload, so later draws skip the reload until
			// setListContentHasChanged(true).
			listContentChanged = false;
		}
		for (Layer layer : layers) {
			layer.drawLayer(canvas);
		}
		// The POI info action is hidden on every draw of this screen.
		showPoiInfoButton.setVisibility(View.GONE);
		ObjectOfInterest foi = getInterest();
		if (foi != null && !foi.equals(lastInterest)) {
			lastInterest = foi;
			boolean hasChildren = foi.hasChildren();
			goIntoCategoryButton.setVisibility(hasChildren ? View.VISIBLE : View.GONE);
			if (hasChildren) {
				childrenCountText.setText("" + foi.getChildCount());
			}
		}

	}

	/**
	 * Shows the screen for a POI when enabled, null meaning the activity's current POI, or hides
	 * it. Before initViews has run only the speaker handling happens and false is returned;
	 * otherwise the result is the new shown state.
	 */
	public boolean showInterest(boolean enabled, ObjectOfInterest interest) {
		if (interest == null && enabled)
			interest = activity.getCurrentPoi();
		updateHeader(interest);
		boolean visibility = isVisible();
		synchronized (this) {
			// Released under the same lock refreshActions uses to create the speaker.
			if (speaker != null && !enabled) {
				speaker.release();
				speaker = null;
			}
		}
		if (active) {
			if (enabled) {
				// Content loads once per POI; with contentLoaded still set, showing only makes the
				// view visible.
				if (!contentLoaded) {
					contentLoaded = true;
					setListContentHasChanged(true);
					LbsViewController viewController = activity.resetOverlays();
					if (viewController != null) {
						// save state for ads
						controllerWasOpen = viewController.isAdVisible();
						viewController.loadAds(activity.getCurrentPoiLocation(), activity.getContextNames().toArray(new String[0]));
					}
					loadContent();
					ObjectOfInterest interest2 = getInterest();
					// The edit button appears only for user POIs.
					editDescriptionButton.setVisibility(
							interest2 == null || !interest2.isUserPoi() ? View.GONE : View.VISIBLE);
					refreshActions();
					populateTags();
				}
				setVisibility(View.VISIBLE);
			} else {
				// Hiding releases media caches, empties the three lists and the web views and
				// hides both galleries.
				releaseMediaItems();
				clearNotes();
				clearQuestions();
				clearForms();
				synchronized (this) {
					AppHelper.forceGc();
				}
				clearWebViews();
				if (visibility) {
					LbsViewController viewController = activity.resetOverlays();
					if (viewController != null && !controllerWasOpen)
						viewController.hideAd();
				}
				miniGallery.setVisibility(View.GONE);
				galleryOverlay.setInfoScreenVisible(false);
				setVisibility(View.GONE);
			}
			togglePlayer(false);
			// setVisible only records the flag that isVisible returns.
			return setVisible(enabled);
		}
		return false;
	}

	private boolean shown = false;

	@Override
	public boolean setVisible(boolean isShown) {
		this.shown = isShown;
		return this.shown;
	}

	@Override
	public boolean isVisible() {
		return this.shown;
	}

	/**
	 * Built only while the activity has extended search results. Tags are grouped by description
	 * into one card each: the bold key above its value lines. Card order follows HashMap
	 * iteration, not tag order. A key with no non-null labels adds no card, and an empty list gets
	 * a single placeholder card.
	 */
	private void populateTags() {
		tagsFrame.setVisibility(View.GONE);
		if (activity.getExtendedSearchPois().size() > 0) {
			tagsList.removeAllViews();
			ObjectOfInterest selectedPoi = getInterest();
			if (selectedPoi != null) {
				final List<AdditionalInfo> additionalInfos = selectedPoi.getTags();
				Map<String, List<AdditionalInfo>> additionalInfoMap = new HashMap<>();
				for (AdditionalInfo additionalInfo : additionalInfos) {
					String key = additionalInfo.getDescription();
					List<AdditionalInfo> keyList = additionalInfoMap.get(key);
					if (keyList == null) {
						keyList = new ArrayList<>();
						additionalInfoMap.put(key, keyList);
					}
					keyList.add(additionalInfo);
				}
				for (String key : additionalInfoMap.keySet()) {
					int margin = AppHelper.dpToPx(2);

					RelativeLayout.LayoutParams itemLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					itemLayout.setMargins(margin, margin, margin, 0);

					RelativeLayout.LayoutParams labelLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					labelLayout.setMargins(margin, margin, margin, 0);
					RelativeLayout.LayoutParams labelValueLayout = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					labelValueLayout.setMargins(margin * 2, 0, margin, 0);

					RelativeLayout item = new RelativeLayout(activity);
					item.setLayoutParams(itemLayout);
					TextView labelView = new WrapMultilineTextView(activity);
					labelView.setId(View.generateViewId());
					labelView.setLayoutParams(labelLayout);
					labelView.setMaxLines(1);
					labelView.setTypeface(null, Typeface.BOLD);
					labelView.setPadding(margin, 0, margin, 0);
					labelView.setBackgroundColor(AppHelper.getColorRes(ColorRes.light_gray));
					labelView.setGravity(Gravity.LEFT);
					labelView.setText(key);
					item.addView(labelView);

					// one line per value, remembering the longest line
					String values = "";
					// values gets one line per label, and longestLine the widest label by
					// character count, used below for the width comparison.
					String longestLine = "";
					for (AdditionalInfo additionalInfo : additionalInfoMap.get(key)) {
						if (additionalInfo != null) {
							String line = additionalInfo.getLabel();
							if (line != null){
								values += line + "\n";
								if (longestLine.length() < line.length())
									longestLine = line;
							}
						}
					}

					TextView labelValueView = new WrapMultilineTextView(activity);
					labelValueView.setId(View.generateViewId());
					labelValueView.setLayoutParams(labelValueLayout);
					labelValueView.setGravity(Gravity.LEFT);

					if (!values.trim().isEmpty()) {
						tagsList.addView(item);
						labelValueView.setText(values.trim());
						item.addView(labelValueView);
						labelValueLayout.addRule(RelativeLayout.BELOW, labelView.getId());
						// the bold key fits between the value's edges, less its margins and padding
						if(labelValueView.getPaint().measureText(longestLine) > labelView.getPaint().measureText(key) + 4 * margin)
						{
							labelLayout.addRule(RelativeLayout.ALIGN_LEFT, labelValueView.getId());
							labelLayout.addRule(RelativeLayout.ALIGN_RIGHT, labelValueView.getId());
						}
					}
				}
				// Tapping the tag list opens a dialog listing all tags of the POI.
				if(additionalInfos.size() > 0)
					tagsList.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							AppHelper.showAdditionalInfoDialog(additionalInfos, activity);
						}
					});
			}
			// Reached also when the POI has tags whose labels are all null, so the frame never
			// shows empty.
			if (tagsList.getChildCount() == 0) {
				int margin = AppHelper.dpToPx(2);
				
				RelativeLayout.LayoutParams itemLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				itemLayout.setMargins(margin, margin, margin, 0);

				RelativeLayout.LayoutParams labelLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				labelLayout.setMargins(margin * 2, 0, margin, 0);

				LinearLayout item = new LinearLayout(activity);
				item.setOrientation(LinearLayout.VERTICAL);
				item.setLayoutParams(itemLayout);
				TextView labelView = new WrapMultilineTextView(activity);
				labelView.setLayoutParams(labelLayout);
				labelView.setMaxLines(1);
				labelView.setTypeface(null, Typeface.BOLD);
				labelView.setGravity(Gravity.LEFT);
				labelView.setText("---");
				labelView.setPadding(margin,0,margin,0);
				item.addView(labelView);

				tagsList.addView(item);
			}
			tagsFrame.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Clears each item's cache before dropping it from the gallery list.
	 */
	private void releaseMediaItems() {
		if (overlayItems != null) {
			for (PoiMedia overlayItem : overlayItems) {
				overlayItem.clearCache();
			}
			overlayItems.clear();
		}
	}

	/**
	 * Resets the action buttons, sets up read out when the POI has a description, clears both
	 * galleries and then loads the POI's media in a background task.
	 */
	private void refreshActions() {
		releaseMediaItems();
		if (showPicturesButton != null) {
			showPicturesButton.setVisibility(View.GONE);
			playVideosButton.setVisibility(View.GONE);
			playSoundButton.setVisibility(View.GONE);
			showDocumentsButton.setVisibility(View.GONE);
			showLinksButton.setVisibility(View.GONE);
			shareWebButton.setVisibility(View.GONE);
			readOutFrame.setVisibility(View.GONE);
			buttonBarDivider.setVisibility(View.GONE);
		}

		if (hasDescription()) {
			Context ctx = AppHelper.getContext();
			synchronized (this) {
				if (speaker != null) {
					speaker.release();
					speaker = null;
				}
				// The old speaker is released and the new one created under the lock; the
				// TextToSpeech engine gets the speaker as its init listener and is then handed to
				// it.
				speaker = new AudioGuideSpeaker(this, ctx);
				TextToSpeech tts = new TextToSpeech(ctx, speaker);
				speaker.setTts(tts);
			}

			// read out is offered only if the text fits into the speech API input
			boolean apiSupported = false;
			// getMaxSpeechInputLength exists from Android 4.3, so older systems never offer read
			// out; the text must also be real and shorter than that limit.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				apiSupported = speaker.text != null && !speaker.text.isEmpty()
						&& !speaker.text.equals(ObjectOfInterest.NO_DESCRIPTION)
						&& speaker.text.length() < TextToSpeech.getMaxSpeechInputLength();
			}

			final boolean addSpeechComponent = apiSupported;
			if (addSpeechComponent) {
				AppHelper.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The click reads the current speaker each time and steps it by play
						// state: normal starts, playing pauses, paused resumes.
						readOutFrame.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								AudioGuideSpeaker current = speaker;
								if (current == null)
									return;
								switch (current.playState) {
								case normal:
									current.speak();
									break;
								case playing:
									current.pause();
									break;
								case paused:
									current.resume();
									break;
								default:
									break;
								}
							}
						});
					}
				});
			}

			// Both expressions reduce to VISIBLE exactly when read out is supported, else GONE.
			readOutFrame.setVisibility(!addSpeechComponent || !apiSupported  ? View.GONE : (addSpeechComponent
					? View.VISIBLE
					: View.GONE));
			buttonBarDivider.setVisibility(!addSpeechComponent || !apiSupported  ? View.GONE : (addSpeechComponent
					? View.VISIBLE
					: View.GONE));
		}

		galleryOverlay.clearPoiItems();
		miniGallery.clearPoiItems();
		thumbnailList.removeAllViews();
		
		// The description start panel is shown only for a POI with an image collection.
		descriptionStartPanel.setVisibility(getInterest().hasImageCollection() ? View.VISIBLE : View.GONE);

		AppHelper.runBackgroundTask(new Runnable() {
			@Override
			public void run() {
				ObjectOfInterest interest = getInterest();
				if (interest == null)
					return;
				// Runs off the UI thread: hasCategoryItems fills categoryItems with images, videos
				// and audios, and documents follow; the combined list is appended to overlayItems
				// on the UI thread.
				hasCategoryItems();
				List<PoiMedia> documents = loadDocuments(interest.getDocuments(), DrawableRes.show_documents_txt_symbol);
				documentItems = documents;

				final List<PoiMedia> loadedItems = new ArrayList<>(categoryItems);
				loadedItems.addAll(documents);
				AppHelper.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						overlayItems.addAll(loadedItems);
					}
				});

				boolean autoPlay = activity.getPlayerOverlay().enabledAutoPlay();
				// showMediaItems receives the overlayItems list itself, not a copy, and reads it
				// later in its own UI runnable.
				showMediaItems(overlayItems, autoPlay, activity.getPlayerOverlay().lastSelectedMedia);
			}
		});
	}

	/**
	 * Rebuilds categoryItems from the POI's images, videos and audios and reports whether any
	 * exist. The nested loadDocuments calls take the same monitor again, which Java allows for the
	 * thread already holding it.
	 */
	final boolean hasCategoryItems() {
		List<PoiMedia> mediaList = new ArrayList<>();
		synchronized (this) {
			if (activity != null) {
				ObjectOfInterest foi = getInterest();
				// the POI's media: its pictures, videos and sounds
				mediaList.addAll(foi.getImages());
				mediaList.addAll(loadDocuments(foi.getVideos(), DrawableRes.play_video));
				mediaList.addAll(loadDocuments(foi.getAudios(), DrawableRes.play_sound));
			}
			categoryItems = mediaList;
			return mediaList.size() > 0;
		}
	}

	/**
	 * Wraps each file store in a thumbnail PoiMedia. PDF, HTML and plain text get their own
	 * symbols, every other type the given drawable; a null or empty list yields an empty list.
	 */
	private List<PoiMedia> loadDocuments(final List<FileStore> fileStores, final int drawableResId) {
		
			final List<PoiMedia> mediaList = new ArrayList<>();
			synchronized (this) {
				if (activity != null && fileStores != null) {
					if (fileStores.size() > 0) {
						for (final FileStore fs : fileStores) {
							// icon by mime type, the given one for all others
							int dimResource = drawableResId;
							PoiMedia mediaFile = null;
							if (fs.getMimeType().equals(MimeType.TYPE.applicationPDF.toMimeType())) {
								dimResource = DrawableRes.show_documents_pdf_symbol;
							} else if (fs.getMimeType().equals(MimeType.TYPE.textHTML.toMimeType())) {
								dimResource = DrawableRes.show_documents_html_symbol;
							} else if (fs.getMimeType().equals(MimeType.TYPE.textPLAIN.toMimeType())) {
								dimResource = DrawableRes.show_documents_txt_symbol;
							}
							mediaFile = new PoiMedia(dimResource, thumbnailSize, thumbnailSize, fs);

							mediaList.add(mediaFile);
						}
					}
				}
				return mediaList;
			}
	}

	/**
	 * Posts to the UI thread; an empty or null list hides the mini gallery and leaves both
	 * galleries' items as they are.
	 */
	private void showMediaItems(final List<PoiMedia> mediaItems, final boolean autoPlay, final PoiMedia leadItem) {
		AppHelper.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				boolean hasItems = mediaItems != null && mediaItems.size() > 0;
				miniGallery.setVisibility(hasItems ? View.VISIBLE : View.GONE);
				if (hasItems) {
					miniGallery.setPoiItems(mediaItems, leadItem, autoPlay);
					galleryOverlay.setPoiItems(mediaItems, leadItem, autoPlay);
				}
			}
		});
	}

	final String getPoiName() {
		return getInterest().getLabel();
	}

	/**
	 * Returns the POI's category id as text; it ends up in note file names.
	 */
	final String getPoiId() {
		Integer poiId = getInterest().getCategory().getId();
		return poiId != null ? poiId.toString() : "POI NOT DEFINED IN DB";
	}

	/**
	 * Scans the notes directory and returns the highest note number plus one, also setting
	 * noteNumber and noteNumbers. Example: files numbered 3 and 7 give 8; an empty directory gives
	 * 1; files without digits count as 0.
	 */
	private int nextNoteNumber(File noteDir) {
		// highest note number found in the directory plus one
		currentFileNumber = 0;
		noteNumber = 0;
		noteNumbers.clear();
		for (File noteFile : noteDir.listFiles()) {
			currentFileNumber = parseNoteNumber(noteFile);
			noteNumbers.add(currentFileNumber);
		}
		int next;
		if (noteNumbers.isEmpty())
			next = 1;
		else {
			noteNumber = Collections.max(noteNumbers);
			noteNumber++;
			next = noteNumber;
		}
		return next;
	}

	/**
	 * Names a note file as timestamp, sanitized POI label, POI id, the note separator, the note
	 * number and the extension. The label is cut to 64 characters and replaced by poi when empty,
	 * so the key always passes checkKey.
	 */
	private File buildNoteFile(File noteDir, String ext) {
		String poi_name = sanitizeKey(getPoiName());
		if (poi_name.length() > 64)
			poi_name = poi_name.substring(0, 64);
		if (poi_name.isEmpty())
			poi_name = "poi";
		checkKey(poi_name);
		// Example: label Große Halle with id 12 and note 5 gives the timestamp followed by
		// _groszehalle_12_note_5.png.
		return new File(noteDir + "/" + AppHelper.getCurrentTimestamp() + "_" + poi_name + "_" + getPoiId()
				+ noteSeparator + noteNumber + ext);
	}

	private Uri buildNoteUri(File noteDir, String ext) {
		return Uri.fromFile(buildNoteFile(noteDir, ext));
	}

	private File textNoteFile(File noteDir) {
		return buildNoteFile(noteDir, ".txt");
	}

	private File pngNoteFile(File noteDir) {
		return buildNoteFile(noteDir, ".png");
	}

	private Uri pngNoteUri(File noteDir) {
		return buildNoteUri(noteDir, ".png");
	}

	private File videoNoteFile(File noteDir) {
		return buildNoteFile(noteDir, ".m4v");
	}

	private Uri videoNoteUri(File noteDir) {
		return buildNoteUri(noteDir, ".m4v");
	}
	
	private File audioNoteFile(File noteDir) {
		return buildNoteFile(noteDir, ".3gp");
	}

	private Uri audioNoteUri(File noteDir) {
		return buildNoteUri(noteDir, ".3gp");
	}
	
	/**
	 * Returns the last run of digits in the name without its extension, or 0 if there is none.
	 * Example: abc_12_note_5.png becomes abc_12_note_5, whose digit runs are 12 and 5, so the
	 * result is 5.
	 */
	private int parseNoteNumber(File noteFile) {
		// Remove the file extension if detected, then take the last number
		Pattern p = Pattern.compile("\\d+");
		String targetFile = noteFile.getName();
		targetFile = (targetFile.contains(".")) ? targetFile.substring(0, targetFile.lastIndexOf(".")) : targetFile;
		Matcher m = p.matcher(targetFile);
		int note_number = 0;
		while (m.find()) {
			note_number = Integer.parseInt(m.group());
		}
		return note_number;
	}

	/**
	 * Rebuilds the note groups from the notes directory: the first pass assigns every file to the
	 * group of its number and records its role, the second builds one final PoiMedia per group
	 * into noteItems, newest note first. A missing directory leaves everything empty.
	 */
	private void loadNotes() {
		clearNotes();
		File poiFilesDir = getInterest().getNotesDir();
		Bitmap sound = null;
		Bitmap image = null;
		Bitmap videoCover = null;
		if (poiFilesDir.exists()) {
			Integer lastNumber = -1;
			String poiName = getPoiName();
			for (File noteFile : poiFilesDir.listFiles()) {
				Integer note_number = parseNoteNumber(noteFile);

				MediaItem group;
				if (noteGroups.containsKey(note_number)) {
					group = noteGroups.get(note_number);
				} else {
					group = new MediaItem(poiName);

				}

				// Roles follow the extension found in the path: .png image, .txt label text, .3gp
				// primary file with the sound symbol, .m4v secondary file with a video thumbnail.
				if (noteFile.toString().contains(".png")) {
					group.attachOwner(
							new PoiMedia(noteFile, thumbnailSize, thumbnailSize, "Note for " + poiName, ""),
							AppHelper.getPictureOrientation(noteFile));
					group.setImageFile(noteFile);
				} else if (noteFile.toString().contains(".txt")) {
					String text = "";
					try {
						FileInputStream fis = new FileInputStream(noteFile);
						InputStreamReader isr = new InputStreamReader(fis);
						BufferedReader bufferedReader = new BufferedReader(isr);
						String line = bufferedReader.readLine();
						while (line != null) {
							// Lines are joined without separators, so a note with lines a and b
							// gets the label ab.
							text += line;
							line = bufferedReader.readLine();
						}
					} catch (FileNotFoundException fnfe) {
						fnfe.printStackTrace();
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
					group.setLabel(text);
					group.setDocumentFile(noteFile);
				} else if (noteFile.toString().contains(".3gp")) {
					if (sound == null)
						sound = AppHelper.getResourceBitmap(DrawableRes.play_sound, thumbnailSize, thumbnailSize);
					group.attachOwner(
							new PoiMedia(sound, thumbnailSize, thumbnailSize, noteFile.getAbsolutePath(), ""),
							0);
					group.setPrimaryFile(noteFile);
				} else if (noteFile.toString().contains(".m4v")) {

					// A readable frame gets the play symbol overlaid; if no frame can be read the
					// plain video symbol is used.
					Bitmap videoIcon = ThumbnailUtils.createVideoThumbnail(noteFile.getAbsolutePath(),
							MediaStore.Video.Thumbnails.MINI_KIND);
					if (videoCover ==null)
						videoCover = AppHelper.getResourceBitmap(DrawableRes.play_video, thumbnailSize, thumbnailSize);
					if (videoIcon != null) {
						if (image == null)
							image = AppHelper.getResourceBitmap(DrawableRes.play_media, thumbnailSize,
									thumbnailSize);
						videoIcon = AppHelper.overlayBitmap(videoIcon, image);
					}
					if (videoIcon == null)
						videoIcon = videoCover;

					group.attachOwner(new PoiMedia(videoIcon, thumbnailSize, thumbnailSize,
							noteFile.getAbsolutePath(), ""), 0);
					group.setSecondaryFile(noteFile);
				}
				// The rank is the note number, which the sort below uses.
				group.setRank(note_number);
				noteGroups.put(note_number, group);
			}
			noteItems.clear();
			final Set<MediaItem> finishedGroups = new HashSet<MediaItem>();
			if (noteGroups.size() > 0) {
				List<MediaItem> groups = new ArrayList<MediaItem>();
				groups.addAll(noteGroups.values());
				// Sorted by rank in descending order: ranks 2, 5 and 3 become 5, 3 and 2, so the
				// highest numbered note comes first.
				Collections.sort(groups, new Comparator<MediaItem>(){

					@Override
					public int compare(MediaItem mediaItem1, MediaItem mediaItem2) {
						int value =0;
						if(mediaItem1.getRank() < mediaItem2.getRank()){
							value = 1;
						}
						if(mediaItem1.getRank() > mediaItem2.getRank()){
							value = -1;
						}
						return value;
					}});
				PoiMedia[] fileItems = new PoiMedia[groups.size()];
				// Each group takes its final item from the first file in listing order whose kind
				// it recorded; a text file counts only for a group with nothing else. The slot is
				// the group's position in the sorted list, and a group matched by none of its
				// files leaves its slot null.
				for (File finalNoteFile : poiFilesDir.listFiles()) {
					String fileName = finalNoteFile.getName();
					Integer note_number = parseNoteNumber(finalNoteFile);
					MediaItem item = noteGroups.get(note_number);
					if (item != null){ 
						if (!finishedGroups.contains(item)){
							if (item.hasSecondaryFile()
									&& (fileName.endsWith(".m4v")
											|| fileName.endsWith(".mpg")
											|| fileName.endsWith(".mpeg"))) {
								PoiMedia finalItem = new PoiMedia(finalNoteFile, thumbnailSize, thumbnailSize,
										"Video Note: " + " " + item.getKey(), item.getLabel());
								fileItems[groups.indexOf(item)] = finalItem;
								finishedGroups.add(item);
							} else if (item.hasPrimaryFile()
									&& (fileName.endsWith(".3gp") || fileName.endsWith(".mp3"))) {
								PoiMedia finalItem = new PoiMedia(finalNoteFile, thumbnailSize, thumbnailSize,
										"Sound Note: " + " " + item.getKey(), item.getLabel());	
								fileItems[groups.indexOf(item)] = finalItem;
								finishedGroups.add(item);
							} else if (item.hasImageFile()
									&& (fileName.endsWith(".png") || fileName.endsWith(".jpg") || fileName
											.endsWith(".jpeg"))) {
								int dispWidth = AppHelper.getScreenWidthPixels();
								int dispHeight = AppHelper.getScreenHeightPixels();
								// Photo notes load at half the larger screen side: a 1080 by 1920
								// screen gives 540 and 960, so 960 px square.
								int dim = (int) (0.5f * dispWidth);
								int altDim = (int) (0.5f * dispHeight);
								dim = dim >= altDim ? dim : altDim;
								PoiMedia lbsMediaView = new PoiMedia(finalNoteFile, dim, dim, "Photo Note: " + " " + item.getKey(),
										item.getLabel());
								fileItems[groups.indexOf(item)] = lbsMediaView;
								finishedGroups.add(item);
							} else if (!item.hasImageFile() && !item.hasPrimaryFile()
									&& !item.hasSecondaryFile() && item.hasLabel() && (fileName.endsWith(".txt")
											|| fileName.endsWith(".htm") || fileName.endsWith(".html"))) {
								PoiMedia finalItem = new PoiMedia(finalNoteFile, thumbnailSize, thumbnailSize,
										"Text Note: " + " " + item.getKey(), item.getLabel());
								fileItems[groups.indexOf(item)] = finalItem;
								finishedGroups.add(item);
							}
						}
					}
				}
				noteItems.addAll(Arrays.asList(fileItems));
			}
		}
		// Clears the flag so the next draw does not load the notes again.
		setListContentHasChanged(false);
	}

	private void refreshQuestions() {
		// The adapter gets the question groups together with the POI they belong to.
		questionsAdapter.setItems(getInterest().getQuestionGroups(), getInterest());

	}

	private void clearQuestions() {
		questionsAdapter.setItems(null, null);
	}

	private void refreshForms() {
		// The false argument is passed to getPoiForms just as openPoiForm passes it, so both see
		// the same list order.
		formsAdapter.setItems(getInterest().getPoiForms(false), getInterest());
		formsAdapter.notifyDataSetChanged();
	}

	private void clearForms() {
		formsAdapter.setItems(null, null);
		formsAdapter.notifyDataSetChanged();
	}

	/**
	 * Loads only while the flag is set; the list scrolls to its top when there are notes.
	 */
	private void refreshNotes() {
		if (listContentChanged) {
			loadNotes();
			notesAdapter.setNotes(noteGroups);
			if (noteGroups.size() > 0)
				notesList.smoothScrollToPosition(0);
		}
	}

	/**
	 * Releases each group's owner media before dropping the groups and empties the adapter and
	 * noteItems.
	 */
	private void clearNotes() {
		if (noteGroups != null) {
			for (MediaItem mediaItem : noteGroups.values()) {
				mediaItem.releaseOwner();
			}
			noteGroups.clear();
		}
		notesAdapter.setNotes(null);
		noteItems.clear();
	}

	public void setListContentHasChanged(boolean value) {
		this.listContentChanged = value;
	}

	/**
	 * On OK the text goes into a new numbered .txt note and the info list is refreshed; a write
	 * error shows a toast, and the refresh still runs.
	 */
	final void showTextNoteDialog() {

		dialogBuilder = new AlertDialog.Builder(activity);
		dialogBuilder.setTitle(getResources().getString(ResourceIds.text_note_title));

		LayoutInflater inflater = activity.getLayoutInflater();
		View dialogView = inflater.inflate(Layouts.input_text_layout, null);
		final EditText inputText = (EditText) dialogView.findViewById(ViewIds.inputText);
		inputText.setHint(AppHelper.getStringRes(ResourceIds.text_note_message));
		View clearButton = dialogView.findViewById(ViewIds.clearInputText);
		clearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				inputText.setText("");
			}
		});
		dialogBuilder.setView(dialogView);

		dialogBuilder.setPositiveButton(getResources().getString(ResourceIds.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {

				String plainTextNote = inputText.getText().toString();
				try {
					File dir = getInterest().getNotesDir();
					dir.mkdirs();
					
					// Write the text note to a txt file in the POI note directory
					noteNumber = nextNoteNumber(dir);
					File textNoteFile = textNoteFile(dir);
					if (!textNoteFile.getParentFile().exists())
						textNoteFile.getParentFile().mkdirs();
					if (textNoteFile.exists())
						textNoteFile.delete();
					textNoteFile.createNewFile();
					// The writer is closed in finally so the file is released even when writing
					// fails.
					BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(textNoteFile));
					try {
						bufferedWriter.write(plainTextNote);
					} finally {
						bufferedWriter.close();
					}
				} catch (Exception ex) {
					AppHelper.showToast(AppHelper.getStringRes(ResourceIds.note_error));
				}
				activity.resetOverlays().refreshInfoList();
			}
		});
		dialogBuilder.setNegativeButton(getResources().getString(ResourceIds.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				});

		AlertDialog dialog = dialogBuilder.create();
		inputText.requestFocus();
		// Requests the soft keyboard as soon as the dialog appears.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		dialog.show();

	}

	/**
	 * Lower-cases the key, transliterates German umlauts and drops all
	 * characters that are not allowed in keys.
	 */
	public String sanitizeKey(String key) {
		key = key.toLowerCase().trim();
		key = key.replace("ä", "ae");
		key = key.replace("ö", "oe");
		key = key.replace("ü", "ue");
		key = key.replace("ß", "sz");
		// Repeated matches remove every disallowed run: große halle 2 becomes grosze halle 2 and
		// then groszehalle2.
		key = key.replaceAll("[^a-z0-9_-]{1,64}", "");
		return key;

	}

	/**
	 * Throws IllegalArgumentException for a value outside keyPattern, including an empty one.
	 */
	private void checkKey(String value) {
		Matcher matcher = keyPattern.matcher(value);
		if (!matcher.matches())
			throw new IllegalArgumentException("keys must match regex [a-z0-9_-]{1,64}: \"" + value + "\"");
	}

	/**
	 * Steps back inside the screen and reports whether it did: first to the description tab from
	 * any other tab, then on a focused description with history back to the top with the history
	 * cleared, then closes the player or gallery view. Returns false when none applies.
	 */
	public boolean handleBackPress() {
		boolean expectHandled = false;

		int curTabIndex = tabPager.getCurrentItem();
		if (descriptionTabIndex >= 0 && (curTabIndex != descriptionTabIndex)){//go to description tab
			tabPager.setCurrentItem(descriptionTabIndex);
			expectHandled = true;
		} else if (curTabIndex == descriptionTabIndex && descriptionWebView != null && descriptionWebView.hasFocus()
				&& descriptionWebView.canGoBack()) {
			infoScrollView.scrollTo(0, 0);
			descriptionWebView.clearHistory();
			expectHandled = true;
		} else if (playerCloseFrame.getVisibility() == View.VISIBLE || galleryOverlay.isInfoScreenShown()) {
			togglePlayer(false);
			galleryOverlay.setInfoScreenVisible(false);
			expectHandled = true;
		}

		return expectHandled;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled result deletes the pending file whatever the request code, including for
		// non-capture requests.
		if (resultCode == Activity.RESULT_CANCELED) {
			if (pendingFile != null)
				pendingFile.delete();
		} else if (requestCode == REQUEST_PICTURE || requestCode == REQUEST_VIDEO || requestCode == REQUEST_VOICE) {
			if (resultCode == Activity.RESULT_OK) {

				// Without a returned URI the file allocated before the capture is kept as it is.
				Uri noteFile = data != null ? data.getData() : null;
				if (noteFile != null) {
					try {
						final ContentResolver cr = activity.getContentResolver();
				        final InputStream iStream = cr.openInputStream(noteFile);

			            if (pendingFile.exists()) {
			                pendingFile.delete();
			            }
			            pendingFile.getParentFile().mkdirs();
			            pendingFile.createNewFile();			
			            
			            // copy the captured content into the allocated note file
			            Thread postWriter = new Thread(new Runnable() {
				               @Override
			                   public void run() {
									try {
										FileOutputStream fOutputStream = new FileOutputStream(pendingFile);
										AppHelper.writeStream(iStream, fOutputStream);
									} catch (IOException e) {
										Log.d(TAG, "Error writing captured note file " + pendingFile, e);
									}
			               }
			           });
			            postWriter.setDaemon(true);
			            postWriter.start();
			            postWriter.join();
					} catch (Exception e) {
						AppHelper.showLongToast("Error saving captured file");
						Log.d(TAG, "Error saving caputred note file " + pendingFile, e);
						if (pendingFile != null)
							pendingFile.delete();
					}
				}
				// The pending file is dropped only after a successful capture; the info list is
				// then refreshed to show the new note.
				pendingFile = null;
				activity.resetOverlays().refreshInfoList();
			}
		} else if (requestCode == PoiQuestionsQuiz.requestCode) {
			// The quiz result only invalidates the question list, whatever its result code.
			questionsAdapter.notifyDataSetInvalidated();
		} else if (requestCode == PoiFormInput.ACTION_EDIT_FORM) {
			if (resultCode == Activity.RESULT_OK) {
				refreshForms();
				questionsAdapter.notifyDataSetInvalidated();
			}
		} else if (requestCode == PoiFormInput.ACTION_DELETE_FORM) {
			refreshForms();
			questionsAdapter.notifyDataSetInvalidated();
		} else if (requestCode == PoiFormInput.ACTION_SEND_FORM) {
			refreshForms();
			questionsAdapter.notifyDataSetInvalidated();
		}else if (requestCode == FormSpaceManagement.finishActionId) {
			refreshForms();
			questionsAdapter.notifyDataSetInvalidated();
		}
		else if (requestCode == FormSpaceManagement.startActionId) {
			// after the space sync a new entry of the POI's form is opened
			if (getInterest().hasForms()) openPoiForm(getInterest().loadFormFromStore(getInterest().getFormFiles().get(0)), getInterest());
		}
	}
}
