/*
 * Shows one form of a point of interest as a column of input rows built from its fields, and lets
 * the user edit, save, discard, delete or send it. onCreate loads the ObjectOfInterest for the
 * category id in the intent, and initViews wires the buttons and calls showForm. showForm puts a
 * placeholder progress bar for each field, and scheduleInflate later swaps in the built row at the
 * same position. Each edit goes through handleFieldText and updateFieldState into the field model
 * and the form's validity, which refreshes the header and the send-info block. Media capture keeps
 * mediaFile, mediaTriggerView and mediaSources as shared state across startCapture,
 * onRequestPermissionsResult, onActivityResult and precacheThumbnail; closeForm saves or discards
 * on a background thread before finishing.
 */
package com.beltavio.android.lbs.activities;

import android.support.v4.app.ActivityCompat;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.Space;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import at.ixdavan.bauinf.db.poi.MimeType;
import at.ixdavan.bauinf.db.poi.PoiCategory;

import com.beltavio.android.backend.StringResources;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.utils.Preferences;
import com.beltavio.android.lbs.DimenRes;
import com.beltavio.android.lbs.DrawableRes;
import com.beltavio.android.lbs.Layouts;
import com.beltavio.android.lbs.ResourceIds;
import com.beltavio.android.lbs.ViewIds;
import com.beltavio.android.lbs.poi.ObjectOfInterest;
import com.beltavio.android.lbs.poi.PoiForm;
import com.beltavio.android.lbs.poi.PoiFormField;
import com.beltavio.android.lbs.poi.forms.BaseDataTypes;
import com.beltavio.android.lbs.poi.forms.BinaryField;
import com.beltavio.android.lbs.poi.forms.DataSource;
import com.beltavio.android.lbs.poi.forms.EmailAddress;
import com.beltavio.android.lbs.poi.forms.Fields;
import com.beltavio.android.lbs.poi.forms.FormField;
import com.beltavio.android.lbs.poi.forms.RepetitionField;
import com.beltavio.android.lbs.poi.forms.SendEmailAction;
import com.beltavio.android.lbs.poi.forms.SubformField;
import com.beltavio.android.lbs.poi.forms.TextField;
import com.beltavio.android.lbs.poi.forms.TimePointField;
import com.beltavio.android.lbs.poi.forms.UploadAction;
import com.beltavio.android.lbs.views.layers.interaction.InfoScreenLayout;
import com.beltavio.android.lbs.views.layers.interaction.MediaGalleryOverlay;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.File;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements the compat permission callback so that runtime permission answers asked for by
 * startCapture come back to onRequestPermissionsResult, which restarts the capture.
 */
public class PoiFormInput extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

	/**
	 * Intent extra keys read in onCreate; the category key is also written into every result
	 * intent by closeForm and passed on to FormSpaceManagement by startSending.
	 */
	public static final String CATEGORY_CONTEXT_KEY = "poi_category_context_key";
	public static final String FORM_INDEX_KEY = "poi_form_idx";
	public static final String FORM_START_ACTION_KEY = "poi_form_start_action";

	/**
	 * The ACTION_* values are matched against the FORM_START_ACTION_KEY extra in onCreate; the
	 * other ids serve as activity request codes or permission request tags, and the code only
	 * compares them for equality.
	 */
	public static final int ACTION_EDIT_FORM = AppHelper.nextId();
	public static final int ACTION_DELETE_FORM = AppHelper.nextId();
	public static final int ACTION_SEND_FORM = AppHelper.nextId();
	public static final int PERMISSION_REQUEST_CAMERA = AppHelper.nextId();
	private static final int CAPTURE_PICTURE = AppHelper.nextId();
	public static final int PERMISSION_REQUEST_AUDIO = AppHelper.nextId();
	private static final int CAPTURE_AUDIO = AppHelper.nextId();
	public static final int PERMISSION_REQUEST_VIDEO = AppHelper.nextId();
	private static final int CAPTURE_VIDEO = AppHelper.nextId();

	/**
	 * Request code for the place picker started by a location row; onActivityResult matches it to
	 * fill locationInfoView.
	 */
	static final int REQUEST_PLACE_PICKER = AppHelper.nextId();
	public static final int REQUEST_SEND_FORM = AppHelper.nextId();

	/**
	 * Pixel sizes computed in initViews; they are static, so every instance of the activity shares
	 * the values written by the most recent initViews.
	 */
	private static int iconWidth;
	private static int iconHeight;
	/**
	 * -1 until initViews sets them to a fraction of the screen size; precacheThumbnail uses them
	 * to warm the full-resolution image cache.
	 */
	static int fullResHeight = -1;
	static int fullResWidth = -1;
	/**
	 * Fraction of the screen used for full-resolution images, set to 0.8 in initViews; for
	 * example, a 1080 px wide screen gives fullResWidth 864.
	 */
	private static float imageScale = -1;
	private static int thumbnailSize;
	/**
	 * Overwritten with the current color of every text or timepoint row as it is built;
	 * setPresetStyle uses it to undo the blue preset color.
	 */
	private static int defaultTextColor = Color.BLACK;
	/**
	 * Prints at most six fraction digits and drops trailing zeros; for example, 16.3738123 becomes
	 * "16.373812". onActivityResult replaces its symbols so that '.' is the decimal separator
	 * whatever the locale.
	 */
	private static final DecimalFormat COORDINATE_FORMAT = new DecimalFormat("0.######");
	private static final int BLUE_COLOR = Color.BLUE;


	/**
	 * Appended to the headline of a read-only form and to the requirements text of each
	 * non-editable field row.
	 */
	private final String READ_ONLY_LABEL = "READ ONLY";
	/**
	 * Note added to a field whose text came from a preset; its trimmed form "< preset >" is
	 * stripped from typed text in handleFieldText and marks the preset entry in the history list.
	 */
	private final String PRESET_MARKER = " < preset > ";
	/**
	 * Number of slots in saveHistory's loop, so the stored history never holds more than five
	 * entries.
	 */
	private final int MAX_HISTORY_ENTRIES = 5;
	/**
	 * Follows each stored history entry, including the last one; loadHistory splits on it.
	 */
	private final String HISTORY_SEPARATOR = "=#=#=";
	/**
	 * Found in initViews; onBackPressed closes its info screen before it asks about saving.
	 */
	static MediaGalleryOverlay galleryOverlay = null;

	/**
	 * Holds the single vertical layout built by showForm, which removes the old content first.
	 */
	private LinearLayout   fieldContainer;
	private LayoutInflater inflater               = null;
	/**
	 * Created in onCreate before initViews, because showForm leads to scheduleInflate, which posts
	 * to it.
	 */
	Handler                handler                = null;
	private TextView       headlineView           = null;
	private ImageView      headlineIcon           = null;
	/**
	 * Stays null until showForm inflates the header, so updateHeader does nothing before then.
	 */
	private View           sheetHeaderView        = null;
	/**
	 * Inflated once by buildSendInfo and reused; onResume rebuilds its content only once it
	 * exists.
	 */
	private View           sendInfoView           = null;
	/**
	 * Taken from the intent (default -1); showForm maps any out-of-range value to 0.
	 */
	private int            currentIndex           = 0;
	public static final String TAG = PoiFormInput.class.getSimpleName();

	/**
	 * Stays null when the intent has no usable category or the lookup fails, and onCreate then
	 * closes the activity.
	 */
	ObjectOfInterest interest = null;
	private List<PoiForm> forms = null;

	/**
	 * Filled from the place picker result; the bounds are passed to the next picker that is
	 * opened.
	 */
	Place selectedPlace = null;
	LatLngBounds locationBounds;
	String locationText = null;
	/**
	 * Text element of the location row whose picker button was pressed last; the picker result is
	 * written into it.
	 */
	TextView locationInfoView = null;
	/**
	 * Capture state set by startCapture and read by the later callbacks, so only the most recently
	 * started capture is tracked.
	 */
	File mediaFile = null;
	View mediaTriggerView = null;
	private List<DataSource> mediaSources = null;

	/**
	 * The order of steps matters: the window feature must be requested before setContentView, and
	 * the start action runs only after the views and the current form exist.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Android accepts requestWindowFeature only before content is added, so this call has to
		// come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		//Hide input until user touches it
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		setContentView(Layouts.poi_form_input_layout);

		Intent intent = getIntent();
		// Any id of 0 or below, including the -1 default, counts as missing, so loadPoi leaves
		// interest null and the activity closes.
		int contextID = intent.getIntExtra(CATEGORY_CONTEXT_KEY, -1);
		Integer context = contextID > 0 ? contextID : null;
		loadPoi(context);
		if(interest != null) {
			currentIndex = intent.getIntExtra(FORM_INDEX_KEY, -1);
			// The form list is loaded once here; currentForm and showForm read it through
			// currentIndex.
			forms = interest.getPoiForms(false);

			// The Handler is bound to the UI thread's looper here, before initViews, since the
			// deferred row swaps in scheduleInflate post to it.
			handler = new Handler();
			initViews();
			// For example, ACTION_SEND_FORM opens the validation or confirmation dialog at once,
			// and ACTION_DELETE_FORM opens the delete dialog on top of the freshly built form.
			int action = intent.getIntExtra(FORM_START_ACTION_KEY, -1);
			if (action == ACTION_DELETE_FORM) {
				confirmDelete();
			} else if (action == ACTION_SEND_FORM) {
				sendForm();
			}
		} else {
			// finishWithResult(false) still sets RESULT_OK, with no category extra because
			// interest is null, and it discards instead of saving.
			finishWithResult(false);
			return;
		}
	}


	/**
	 * Any exception while looking up the category is logged and swallowed, leaving interest null
	 * for onCreate to handle.
	 */
	private void loadPoi(Integer context) {
		if(context != null) {
			try {
				interest = ObjectOfInterest.forCategory(PoiCategory.findById(context));
			} catch (Exception e) {
				Log.e(TAG, "Error getting context. Db available?");
			}
		}
	}

	/**
	 * Rebuilding re-reads the form's sync time and validity, so the send status and icons are
	 * current after returning, for example, from FormSpaceManagement.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		if(sendInfoView != null) {
			buildSendInfo();
		}
	}

	/**
	 * The image sizes are computed before showForm because the field rows it builds use
	 * thumbnailSize; the buttons are wired after the form is built.
	 */
	private void initViews()
	{
		galleryOverlay = (MediaGalleryOverlay) findViewById(ViewIds.galleryOverlay);

		inflater = getLayoutInflater();
		findViewById(ViewIds.btnCloseFrame).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
		headlineView = (TextView) findViewById(ViewIds.headlinePoiLabel);
		String poiName = interest != null? interest.getLabel() : "";
		// For example, an editable form of a point labelled "Hall" shows "Hall - " followed by the
		// edit_form string; a read-only form shows "Hall - READ ONLY".
		headlineView.setText(poiName + " - " + (isReadOnly() ? this.READ_ONLY_LABEL : AppHelper.getStringRes(ResourceIds.edit_form)));
		headlineIcon = (ImageView) findViewById(ViewIds.headlinePoiIcon);
		imageScale = 0.8f;
		// For a 1080 x 1920 screen these become 864 x 1536.
		fullResWidth = (int)(AppHelper.getScreenWidthPixels() * imageScale);
		fullResHeight = (int)(AppHelper.getScreenHeightPixels() * imageScale);
		// Thumbnails are square, 150 dp on each side, converted to pixels for this screen.
		thumbnailSize = AppHelper.dpToPx(150);
		iconHeight = (int) AppHelper.getDimensionRes(DimenRes.image_btn_icon_height);
		iconWidth = (int) AppHelper.getDimensionRes(DimenRes.image_btn_icon_width);
		headlineIcon.setImageBitmap(AppHelper.getResourceBitmap(DrawableRes.infoview_take_note_symbol, iconWidth, iconHeight));
		fieldContainer = (LinearLayout) findViewById(ViewIds.poiFormFieldStub);

		showForm(this.currentIndex);

		findViewById(ViewIds.saveButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The listener removes itself first, so a second tap cannot start another save
				// while closeForm's background task is still running.
				findViewById(ViewIds.saveButton).setOnClickListener(null);
				closeForm(true, false);
			}
		});
		findViewById(ViewIds.deleteButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				confirmDelete();
			}
		});
		findViewById(ViewIds.cancelButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Cancel also removes its own listener; closeForm(false, false) discards the
				// changes but still reports RESULT_OK.
				findViewById(ViewIds.cancelButton).setOnClickListener(null);
				closeForm(false, false);
			}
		});

		findViewById(ViewIds.nextFieldButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				focusNextElement();
			}
		});
		findViewById(ViewIds.previousFieldButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				focusPreviousElement();
			}
		});
	}

	/**
	 * False when there is no current form, so an empty or invalid index is treated as editable.
	 */
	final boolean isReadOnly()
	{
		PoiForm form = currentForm();
		return form != null ? form.isReadOnly() : false;
	}

	/**
	 * Returns the view that was focused, or the current focus when there is no neighbour in that
	 * direction, or null when nothing has focus.
	 */
	private View focusOnElement(Integer direction) {
		View current = findNextFocus(direction);

		if(current != null) {
			current.requestFocus();
		}
		return current;
	}

	final View focusNextElement()
	{
		return focusOnElement(View.FOCUS_DOWN);
	}

	// Moves the focus to the next text view with an error after the given child; returns null once focused
	private Boolean focusNextError(ViewGroup viewGroup, View currentChild)
	{
		// Walks the view tree depth first and returns FALSE while the start child is not yet seen,
		// TRUE once it has been passed without finding an error, and null once an error view has
		// been focused, which makes every enclosing call stop. With a null start, the scan begins
		// at the first child.
		Boolean foundCurrent = currentChild == null;
		TextView errorView = null;

		for(int i=0; i < viewGroup.getChildCount(); i++) {
			Log.d(TAG, foundCurrent ? "found start already" : "not found start already");

			View child = viewGroup.getChildAt(i);

			if (child instanceof ViewGroup) {
				Log.d(TAG, child.toString() + " group");
				// A group that is the start child itself is searched from its first child;
				// otherwise the start child is handed down so it can be found inside.
				Boolean startFound = foundCurrent | child.equals(currentChild);
				foundCurrent = focusNextError((ViewGroup) child, startFound ? null : currentChild);

			} else if (foundCurrent) {
				if (child instanceof TextView) {
					Log.d(TAG, child.toString() + " child");
				}
				if(child instanceof TextView) {
					errorView = (TextView) child;
					Log.d(TAG, errorView.getText() + " text child");
					if (errorView.getError() == null) {
						errorView = null;
					}
				}
			} else { //not yet found
				// The start child itself is never checked; the search for errors begins with the
				// sibling after it.
				foundCurrent = child.equals(currentChild);
				if(foundCurrent) Log.d(TAG, " FOUND START CHILD ");
			}
			if (errorView != null) {
				Log.d(TAG, child.toString() + " next error child");
				// The error view is made focusable only for the duration of requestFocus, then put
				// back to non-focusable so that normal focus traversal skips it.
				errorView.setFocusable(true);
				errorView.setFocusableInTouchMode(true);
				errorView.requestFocus();
				errorView.setFocusable(false);
				errorView.setFocusableInTouchMode(false);
				foundCurrent = null;
				break;
			}
			if (foundCurrent == null) {
				break;
			}
		}
		return foundCurrent;
	}

	final View focusPreviousElement()
	{
		return focusOnElement(View.FOCUS_UP);
	}

	/**
	 * Needs a current form, since it reads the form's title and summary without a null check; for
	 * example, title "Check" with summary "Room 4" is shown as "'Check: Room 4'".
	 */
	final void confirmDelete()
	{
		PoiForm form = currentForm();
		String subtitle = form.getValueSummary();
		String formName = form.getTitle() + (subtitle != null && !subtitle.isEmpty() ? ": " + subtitle : "");
		AlertDialog.Builder builder = AppHelper.createAlertDialogBuilder((Context) this);
		builder.setTitle(ResourceIds.delete);
		builder.setMessage(AppHelper.getStringRes(ResourceIds.do_you_really_want_to_delete_form) + "\n'" + formName + "'");
		builder.setPositiveButton(StringResources.button_ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				interest.removeForm(currentForm());
				// finishWithResult(true) goes through interest.saveForms in closeForm, so the
				// removal is saved before the activity closes.
				finishWithResult(true);
			} });
		builder.setNegativeButton(StringResources.button_cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			} });
		builder.show();
	}

	/**
	 * focusSearch gives the nearest focusable view in the given direction; when it finds none, the
	 * current focus is returned unchanged.
	 */
	private View findNextFocus(Integer direction)
	{
		View current = getCurrentFocus();
		if(current != null && direction != null) {
			View next = current.focusSearch(direction);
			if (next != null) return next;
		}
		return current;
	}

	final PoiForm currentForm()
	{
		// Null when there are no forms or the index is out of range.
		return forms != null && currentIndex >= 0 && forms.size() > currentIndex ? forms.get(currentIndex) : null;
	}

	/**
	 * Never reports a cancel: saved=true saves the forms and saved=false discards the changes,
	 * both with RESULT_OK.
	 */
	private void finishWithResult(boolean saved)
	{
		closeForm(saved, false);
	}

	/**
	 * Hides the keyboard, moves the focus away from the current field so that its focus-loss
	 * listener saves history, sets the result, then saves or discards on a background thread and
	 * finishes on the UI thread only after that work is done.
	 */
	private void closeForm(boolean saved, boolean canceled)
	{
		View currentFocus = getCurrentFocus();
		if (currentFocus != null){
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
		}
		// Moving the focus down and back up makes the edited field lose focus, which fires its
		// onFocusChange listener, which in turn calls saveHistory.
		focusNextElement(); //focus next & previous to deselect current field
		focusPreviousElement();
		Intent result_intent = new Intent();
		// Callers can read the category id back from the result to refresh that category.
		if(interest != null) result_intent.putExtra(CATEGORY_CONTEXT_KEY, interest.getCategory().getId());

		// Every call in this class passes canceled=false, so the result is always RESULT_OK.
		if (canceled) setResult(RESULT_CANCELED, result_intent);
		else setResult(RESULT_OK, result_intent);

		if (saved) {
			AppHelper.runBackgroundTask(new Runnable() {
				@Override public void run() {
					if (interest != null) interest.saveForms();
					AppHelper.runOnUiThread(new Runnable() {
						@Override public void run() {
							// Calls the Activity default directly, skipping this class's
							// onBackPressed override and its save dialog, and so finishes the
							// activity.
							PoiFormInput.super.onBackPressed();
						}
					});
				}
			});
		} else {
			AppHelper.runBackgroundTask(new Runnable() {
				@Override public void run() {
					if (interest != null) interest.discardChanges();
					AppHelper.runOnUiThread(new Runnable() {
						@Override public void run() {
							PoiFormInput.super.onBackPressed();
						}
					});
				}
			});
		}
	}

	/**
	 * Builds the whole form view: header, spacers, one placeholder per field that is replaced
	 * later, a tail spacer and the send info. Needs forms to be non-null, as onCreate sets it.
	 */
	private void showForm(int index)
	{
		if(forms.size() == 0) {
			finishWithResult(false);
			return;
		}
		// Out-of-range indexes fall back to the first form; for example, index 7 with three forms
		// shows form 0.
		if(index < 0 || index >= forms.size()) index = 0;
		this.currentIndex = index;
		PoiForm form = forms.get(index);

		// A read-only form gets the guard view that covers the input and loses the send status
		// bar.
		findViewById(ViewIds.inputNotAllowedGuard).setVisibility(isReadOnly() ? View.VISIBLE : View.GONE);
		findViewById(ViewIds.sendStatusBar).setVisibility(!isReadOnly() ? View.VISIBLE : View.GONE);

		// configure params
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

		// The same params, with 10 dp margins, are used for the outer layout and for every field
		// row built below.
		int margins = AppHelper.dpToPx(10);
		params.setMargins(margins, margins, margins, margins);//defines margins of all fields

		// Old rows are removed so that a new call does not stack a second form under the first.
		fieldContainer.removeAllViews(); //remove old fields
		final LinearLayout layout = new LinearLayout(this); //default layout (holds all fields)
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(params);

		int spacerHeight = AppHelper.dpToPx(10); //defines height of spaces between fields

		//Add form header
		sheetHeaderView = inflater.inflate(Layouts.sheet_header, null);
		// Sheets are numbered counting down from the list size; with three forms, index 0 shows
		// "3." and index 2 shows "1.".
		TextView sheetNumber = (TextView) sheetHeaderView.findViewById(ViewIds.sheetNumber);
		sheetNumber.setText(formatIndex(forms.size() - index));
		TextView sheetName = (TextView) sheetHeaderView.findViewById(ViewIds.sheetName);
		sheetName.setText(form.getTitle());
		// Called only after sheetHeaderView is assigned, since updateHeader does nothing while it
		// is null.
		updateHeader();

		// The sheet spinner stays visible until scheduleInflate has removed the last tracked
		// placeholder bar.
		this.sheetProgress = (ProgressBar) sheetHeaderView.findViewById(ViewIds.sheetLoadingProgress);
		sheetProgress.setVisibility(View.VISIBLE);

		layout.addView(sheetHeaderView);

		//Add space between header and content:
		Space space = new Space(this);
		space.setMinimumHeight(spacerHeight);
		layout.addView(space);

		//Add space between content and send info
		space = new Space(this);
		space.setMinimumHeight(spacerHeight);
		layout.addView(space);

		fieldContainer.addView(layout);

		//create initial dummy views for all fields
		List<PoiFormField> formFields = form.getFields();

		// Each placeholder bar is added at the end of the layout, and index1 records its position;
		// for example, the first field's bar sits at 3, after the header and two spacers. The real
		// row is built in a runnable and then swapped in at that same position.
		int size = formFields.size();
		for (int i = 0; i < size; i++) {
			final ProgressBar progress = addProgressBar(layout);
			final PoiFormField field = formFields.get(i);
			final int index1 = layout.getChildCount() - 1;
			AppHelper.runOnUiThread(new Runnable()
			{
				@Override public void run()
				{
					LinearLayout fieldLayout = new LinearLayout(PoiFormInput.this);
					fieldLayout.setOrientation(LinearLayout.VERTICAL);
					fieldLayout.setLayoutParams(params);
					addField(fieldLayout, null, field);
					scheduleInflate(fieldLayout, layout, index1, progress);
				}
			});
		}

		//Add space after last field
		space = new Space(this);
		// The tail spacer is three times the normal gap, 30 dp, above the send info.
		space.setMinimumHeight(spacerHeight * 3);
		layout.addView(space);

		//Add send info
		View sendInfo = buildSendInfo();
		layout.addView(sendInfo);
	}


	/**
	 * Has three outcomes: an invalid form gets an error dialog and is not sent, a form with
	 * validation asks for confirmation first, and any other form starts sending at once. Nothing
	 * happens when there is no current form.
	 */
	final void sendForm()
	{
		PoiForm form = currentForm();
		if (form != null) {
			if (!form.isValid()) { //Wrong input - confirm and return
				AlertDialog.Builder alertDialogBuilder = AppHelper.createAlertDialogBuilder((Context) this);
				alertDialogBuilder.setTitle(ResourceIds.error_sending);
				String text = form.getTitle() + "\n\n> " + AppHelper.getStringRes(ResourceIds.sending_not_possible_yet) +
						"\n> " + AppHelper.getStringRes(ResourceIds.entered_form_data_has_errors) +
						"\n> " + AppHelper.getStringRes(ResourceIds.please_correct_input);
				alertDialogBuilder.setMessage(text);
				alertDialogBuilder.setPositiveButton(AppHelper.getStringRes(ResourceIds.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// just close the dialog box and do nothing
						dialog.cancel();
					}
				});
				alertDialogBuilder.show();
				return;
			}

			if (form.hasValidation()) { // ask for confirmation before sending
				AlertDialog.Builder dialog = AppHelper.createAlertDialogBuilder((Context) this);

				dialog.setTitle(ResourceIds.sending_form);
				String text = form.getTitle() + "\n\n> " + AppHelper.getStringRes(ResourceIds.send_confirmation_msg_1) + " (> " + AppHelper.getStringRes(ResourceIds.form_send_infos) +
						")\n> " + AppHelper.getStringRes(ResourceIds.send_confirmation_msg_2) +
						"\n> " + AppHelper.getStringRes(ResourceIds.send_confirmation_msg_3);
				dialog.setMessage(text);

				dialog.setPositiveButton(AppHelper.getStringRes(ResourceIds.ok), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						startSending();
					}
				});
				dialog.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// do nothing
					}
				});
				dialog.show();
			} else { //Form valid - start sending
				startSending();
			}
		}
	}

	/**
	 * Deselects the current field so that its pending history is written, prepares the upload, and
	 * hands exactly one form id to FormSpaceManagement; when that returns RESULT_OK,
	 * onActivityResult saves and closes this activity.
	 */
	final void startSending()
	{
		focusNextElement(); //focus next & previous to deselect current field
		focusPreviousElement();

		PoiForm form = currentForm();
		form.prepareUpload();
		ObjectOfInterest poi = this.interest;
		Intent intent = new Intent(this, FormSpaceManagement.class);
		intent.putExtra(CATEGORY_CONTEXT_KEY, poi.getCategory().getId());

		ArrayList<String> ids = new ArrayList<String>(); //form instances to upload
		ids.add(form.getFormId());
		intent.putStringArrayListExtra("poi_form_instances_ids_to_upload", ids);

		startActivityForResult(intent, REQUEST_SEND_FORM);
	}

	/**
	 * Uses the error mark on errorIndicatorView as a cached validity flag, and changes it and
	 * rebuilds the send info only when it disagrees with form.isValid(). For example, a form that
	 * has just become invalid gives isFormInvalid=false and isFormValid=false, so needUpdate is
	 * true.
	 */
	final void updateHeader()
	{
		if (this.sheetHeaderView != null) {
			PoiForm form = currentForm();
			TextView modifiedInfo = (TextView) this.sheetHeaderView.findViewById(ViewIds.lastModified);
			// The lastModified view is filled from form.getDueDate(), formatted as a local
			// timestamp.
			modifiedInfo.setText(AppHelper.formatLocalTimestamp(form.getDueDate()));
			TextView errorView = (TextView) this.sheetHeaderView.findViewById(ViewIds.errorIndicatorView);
			boolean isFormInvalid = errorView.getError() != null;
			boolean isFormValid = form.isValid();
			boolean needUpdate = isFormInvalid != !isFormValid;
			if (needUpdate) {
				errorView.setError(isFormValid ? null : ""); //"" marks the form invalid
				buildSendInfo();
			}
		}
	}

	/**
	 * Placeholder bars from the main form, subforms and repetition instances all go into one list;
	 * access is synchronized on the list, and the sheet spinner is hidden when it becomes empty.
	 */
	ProgressBar sheetProgress = null;
	List<View> progressBars = new ArrayList<View>();
	@NonNull
	private ProgressBar addProgressBar(LinearLayout layout) //fire & forget - add to layout (& track)
	{
		ProgressBar progressBar = new ProgressBar(this);
		progressBar.setIndeterminate(true);
		synchronized (progressBars)
		{
			progressBars.add(progressBar);
		}
		layout.addView(progressBar);
		return progressBar;
	}

	/**
	 * After a 10 ms delay on the handler, removes the placeholder bar and inserts the built view
	 * at its recorded index, capped at the current child count; for example, targetIndex 5 with
	 * only 4 children appends at the end. Removing and inserting at the same index keeps the
	 * positions of later placeholders valid.
	 */
	private void scheduleInflate(final ViewGroup uiLayout, final ViewGroup targetLayout, final int targetIndex, final ProgressBar progress)
	{
		handler.postDelayed(new Runnable()
		{
			// gives the UI time to rebuild
			public void run()
			{
				targetLayout.removeView(progress);
				targetLayout.addView(uiLayout, Math.min(targetIndex, targetLayout.getChildCount()));
				synchronized (progressBars)
				{
					progressBars.remove(progress);
					if (progressBars.isEmpty() && sheetProgress != null) {
						sheetProgress.setVisibility(View.GONE);
					}
				}
			}
		}, 10);
	}

	/**
	 * Fills the reused send-info view: address rows for each SendEmailAction, or a link to the
	 * upload space when there are no upload actions, then the validity mark, the send click
	 * target, the type and state icons and the last-sent text. Needs a current form.
	 */
	private View buildSendInfo()
	{
		PoiForm form = currentForm();
		List<UploadAction> uploadActions = form.getSections();
		if(this.sendInfoView == null) {
			this.sendInfoView = inflater.inflate(Layouts.form_send_info_row, null);
		}
		LinearLayout formSendInfosLayout = (LinearLayout) sendInfoView.findViewById(ViewIds.formSendInfosStub);
		formSendInfosLayout.removeAllViews();
		int spacerHeight = AppHelper.dpToPx(10);
		if(uploadActions != null && uploadActions.size() > 0) {
			for (UploadAction action : uploadActions) { //Only add SendEmailAction currently
				if(action instanceof SendEmailAction) {
					SendEmailAction emailAction = (SendEmailAction) action;

					// To recipient(s)
					if (emailAction.recipients.size() == 0) {
						// This changes the action's recipient list itself, so the empty address
						// stays in the model for later builds.
						emailAction.recipients.add(new EmailAddress("")); // create a dummy input field for receiver for editing
					}
					int i = 0;
					for (EmailAddress emailAddress : emailAction.recipients) {
						if (i == 1) break; // only the first recipient is shown
						PoiFormField field = new PoiFormField(emailAddress, null);
						String label = AppHelper.getStringRes(ResourceIds.destination);
						field.setLabel(label);
						// The loop stops before i reaches 1, so this is always true here and the
						// shown recipient is mandatory.
						Boolean mandatory = i == 0 ? true : null;
						field.setMandatory(mandatory);

						// A fixed address gets a read-only row; both addresses use the same user
						// data key, so a remembered email address can be their preset.
						boolean editable = !emailAddress.isFixed();
						emailAddress.setUserDataKey(Preferences.GlobalUserDataKeys.AN_ENTERED_EMAIL_ADDRESS.key);
						this.addFieldRow(formSendInfosLayout, null, field, editable);
						i += 1;
					}
					//Add space after to-recipients
					Space space = new Space(this);
					space.setMinimumHeight(spacerHeight);
					formSendInfosLayout.addView(space);

					// From (reply-to)
					PoiFormField field = new PoiFormField(emailAction.replyTo, null);
					// The reply-to row goes through addField, which makes it editable whatever the
					// address itself says.
					field.setLabel("Reply-To");
					emailAction.replyTo.setUserDataKey(Preferences.GlobalUserDataKeys.AN_ENTERED_EMAIL_ADDRESS.key);
					field.setMandatory(true);

					this.addField(formSendInfosLayout, null, field);

				}
			}
		} else { // no upload actions defined - just show where it is uploaded to (link)
			String link = FormSpaceManagement.buildSpaceUrl(interest);
			// With a link, the text becomes the space title, a line break and a clickable anchor;
			// without one it shows "< unsent >" under the title.
			String linkInfo = link != null ? "<a href="+link+">" + link + "</a>" : null;
			TextView infoTextView = new TextView(this);
			infoTextView.setLinksClickable(true);
			infoTextView.setMovementMethod(LinkMovementMethod.getInstance());
			infoTextView.setText(Html.fromHtml(FormSpaceManagement.buildSpaceTitle(interest) + "<br/>" + (link == null ? "< unsent >" : linkInfo)));
			formSendInfosLayout.addView(infoTextView);
		}

		//validation
		boolean isFormInvalid = !form.isValid();
		TextView statusActionText = (TextView) this.findViewById(ViewIds.statusActionText);
		statusActionText.setError(isFormInvalid? "":null); //"" marks the form invalid

		// The state indicator starts sendForm on every rebuild, which replaces the listener it had
		// before.
		this.findViewById(ViewIds.formStateActionIndicator).setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				sendForm();
			}
		});

		// The type icon shows shared versus plain upload; the state icon shows success when there
		// is a sync time and the form is not outdated, else the wrong icon for an invalid form,
		// else the send icon. For example, a form that was never synced and is invalid gets the
		// wrong icon.
		boolean isShared = form.hasValidation();
		Date lastUploadStarted = form.readSyncTime();
		boolean lastUploadSuccess = lastUploadStarted != null && !form.isOutdated();
		int pixelHeight = (int) AppHelper.getDimensionRes(DimenRes.product_icon_height);
		int pixelWidth = (int) AppHelper.getDimensionRes(DimenRes.product_icon_width);
		Bitmap validBitmap = AppHelper.getResourceBitmap(DrawableRes.correct, pixelWidth, pixelHeight);
		Bitmap uploadBitmap = AppHelper.getResourceBitmap(android.R.drawable.ic_menu_send, pixelWidth, pixelHeight);
		Bitmap invalidBitmap = AppHelper.getResourceBitmap(DrawableRes.wrong, pixelWidth, pixelHeight);
		Bitmap shareFormSpacesBitmap = AppHelper.getResourceBitmap(DrawableRes.infoview_share_space_symbol, pixelWidth, pixelHeight);
		Bitmap uploadFormSpacesBitmap = AppHelper.getResourceBitmap(DrawableRes.infoview_space_upload, pixelWidth, pixelHeight);
		ImageView validView = (ImageView) sendInfoView.findViewById(ViewIds.formTypeIndicator);
		validView.setImageBitmap(isShared ? shareFormSpacesBitmap : uploadFormSpacesBitmap);
		validView = (ImageView) sendInfoView.findViewById(ViewIds.formStateIndicator);
		validView.setImageBitmap(lastUploadSuccess ? validBitmap : isFormInvalid ? invalidBitmap : uploadBitmap);
		TextView uploadText = (TextView) sendInfoView.findViewById(ViewIds.sendStatusText);
		// Shows the last_time_sent string with the formatted sync time, or not_sent when the form
		// has never been synced.
		String sendStatus = lastUploadStarted != null ? AppHelper.getStringRes(ResourceIds.last_time_sent) + ": " + AppHelper.formatLocalTimestamp(lastUploadStarted) : AppHelper.getStringRes(ResourceIds.not_sent);
		uploadText.setText(sendStatus);
		return this.sendInfoView;
	}

	/**
	 * Shortcut for an editable row.
	 */
	private View addField(LinearLayout formSendInfosLayout, PoiFormField owner, PoiFormField field)
	{
		return this.addFieldRow(formSendInfosLayout, owner, field, true);
	}
	/**
	 * Appends a 10 dp spacer, an optional header row and then the input row for the field's type
	 * to the given layout, and returns that layout, not the row. The header is left out for owned
	 * fields and subforms.
	 */
	private View addFieldRow(LinearLayout formSendInfosLayout, PoiFormField owner, final PoiFormField field, final boolean editable) {
		Space space = new Space(this);
		space.setMinimumHeight(AppHelper.dpToPx(10));
		formSendInfosLayout.addView(space); //spacer
		Log.d(TAG, "creating field gui " + field.getLabel() + " type " +  field.getType()  );

		field.getField().getUniqueName();

		// no header row for owned fields and subforms
		boolean hideHeader = owner != null || field.getSubformField() != null;

		String fieldLabel = field.getLabel();
		// The read-only label is appended directly to the description when the row is not
		// editable.
		String fieldRequirements = field.getDescription() + (!editable? READ_ONLY_LABEL : "");

		View src = null;
		View fieldHeaderRow = this.inflater.inflate(Layouts.form_field_header_row, null);


		if(!hideHeader) {
			TextView fieldHeader = (TextView) fieldHeaderRow.findViewById(ViewIds.fieldHeader);
			fieldHeader.setText(fieldLabel);
			fieldHeader.setVisibility(fieldLabel != null && !fieldLabel.trim().isEmpty() ? View.VISIBLE : View.GONE);
			TextView fieldInfo = (TextView) fieldHeaderRow.findViewById(ViewIds.modified);
			fieldInfo.setText(field.getDateText());
			fieldInfo.setVisibility(View.GONE);
			formSendInfosLayout.addView(fieldHeaderRow);
		}
		final TextView userInfoView = (TextView) fieldHeaderRow.findViewById(ViewIds.requirements);
		String requirementsInfo = fieldRequirements;
		userInfoView.setText(requirementsInfo);
		userInfoView.setVisibility(!requirementsInfo.trim().isEmpty()? View.VISIBLE : View.GONE);
		// The value remembered under the field's global user data key, if it has one; null
		// otherwise.
		final String presetValue = this.resolvePreset(field.getField());
		final Fields.FieldTypes tType = field.getType();
		// The five text-like types share one row layout, except that a location gets the layout
		// that has a picker button.
		switch (tType) {
			case TEXT_TYPE:
			case LOCATION_TYPE:
			case REPLYTO_EMAIL_FIELD_TYPE:
			case TO_EMAIL_FIELD_TYPE:
			case NUMBER_TYPE:
			{
				final TextField textField = field.getDisplayField();
				View textFrag = this.inflater.inflate(tType == Fields.FieldTypes.LOCATION_TYPE ? Layouts.form_field_location_row : Layouts.form_field_text_row, null);
				final AutoCompleteTextView textElement = (AutoCompleteTextView) textFrag.findViewById(ViewIds.textInput);
				textElement.setEnabled(editable);
				// Taken from the freshly inflated element before any preset coloring, so
				// setPresetStyle can restore it later.
				defaultTextColor = textElement.getCurrentTextColor();
				textElement.setText(textField.getText());

				BaseDataTypes.FieldDataType textInputDataType = textField.getDataType();
				Boolean missingInputTypeForEmail = (tType == Fields.FieldTypes.TO_EMAIL_FIELD_TYPE || tType == Fields.FieldTypes.REPLYTO_EMAIL_FIELD_TYPE);
				// Later checks override earlier ones: PHONE, DECIMAL and INTEGER each replace the
				// input type, and both number types accept a sign.
				if(missingInputTypeForEmail || textInputDataType == BaseDataTypes.FieldDataType.EMAIL) {
					textElement.setHint("Email: example@domain.com");
					textElement.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				}
				if(textInputDataType == BaseDataTypes.FieldDataType.PHONE) {
					textElement.setInputType(InputType.TYPE_CLASS_PHONE);
				}
				if(textInputDataType == BaseDataTypes.FieldDataType.DECIMAL) textElement.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
				if(textInputDataType == BaseDataTypes.FieldDataType.INTEGER) textElement.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);

				final ArrayAdapter<String> vocabAdapter;
				// With a choice list, the suggestions are shown with this adapter as soon as the
				// runnable runs.
				if(textField.hasChoices()) {
					List<String> vocab = textField.getChoices();
					vocabAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, vocab.toArray(new String[vocab.size()]));
					AppHelper.runOnUiThread(new Runnable()
					{
						@Override public void run()
						{
							showSuggestions(textField, textElement, vocabAdapter);
						}
					});
				} else {
					vocabAdapter = null;
				}
				final String finalPresetValue = presetValue;
				final TextView finalErrorText = userInfoView;
				// Every edit goes through handleFieldText, and when the element loses focus its
				// text is pushed into the history.
				AppHelper.runOnUiThread(new Runnable()
				{
					@Override public void run()
					{
						if (vocabAdapter != null) textElement.setAdapter(vocabAdapter);
						textElement.addTextChangedListener(new TextWatcher()
						{
							@Override
							public void beforeTextChanged(CharSequence s, int start, int count, int after)
							{
							}

							@Override
							public void onTextChanged(CharSequence s, int start, int before, int count)
							{
							}

							@Override
							public void afterTextChanged(Editable s)
							{
								handleFieldText(s.toString(), textElement, textField, field, finalPresetValue, finalErrorText);
							}
						});
						textElement.setOnFocusChangeListener(new View.OnFocusChangeListener()
						{
							@Override
							public void onFocusChange(View v, boolean hasFocus)
							{
								if (!hasFocus) saveHistory(textElement.getText().toString(), textField);
							}
						});
					}
				}); //only once visible

				src = textFrag;

				// The picker result is written into textElement through locationInfoView, and the
				// bounds of the last pick frame the new picker.
				if(tType == Fields.FieldTypes.LOCATION_TYPE) {

					View locationPickerButton = textFrag.findViewById(ViewIds.locationPicker);
					locationPickerButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();

								if (locationBounds != null) {
									builder.setLatLngBounds(locationBounds);
								}

								Intent intent = builder.build(PoiFormInput.this);
								// Start the Intent by requesting a result, identified by a request code.

								locationInfoView = textElement;
								textElement.requestFocus();
								startActivityForResult(intent, REQUEST_PLACE_PICKER);

							} catch (GooglePlayServicesRepairableException
									e) {
								GooglePlayServicesUtil.getErrorDialog(e.getConnectionStatusCode(), PoiFormInput.this, 0);

							} catch (GooglePlayServicesNotAvailableException e) {
								Toast.makeText(PoiFormInput.this, "Google Play Services is not available.",
										Toast.LENGTH_LONG)
										.show();
							}
						}
					});
				}


				// The history button reloads the history on each click, but whether it is shown at
				// all is decided once, when the row is built.
				View historyFrag = textFrag.findViewById(ViewIds.showHistory);
				final TextField finalTextField = textField;

				historyFrag.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showSuggestions(finalTextField, textElement, new ArrayAdapter<String>(PoiFormInput.this, android.R.layout.simple_dropdown_item_1line, loadHistory(finalTextField)));
					}
				});

				String[] history = this.loadHistory(textField);
				historyFrag.setVisibility(history.length > 0 ? View.VISIBLE : View.GONE);

				// Setting empty text goes through the text watcher, which stores "" in the field.
				View clearFrag = textFrag.findViewById(ViewIds.clearField);
				clearFrag.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						textElement.requestFocus();
						textElement.setText("");
					}
				});

				final String currentValue = textElement.getText().toString();
				if((presetValue != null && !presetValue.isEmpty()) && (currentValue == null || currentValue.isEmpty() || currentValue.equals(presetValue))) {
					textElement.setText(presetValue);
					this.setPresetStyle(field, textElement, true);
				}
				// Sets the row's initial error mark and refreshes the form's validity and header.
				this.updateFieldState(field, userInfoView, textField.isValid());
				break;
			}
			case BINARY_TYPE:
			{
				// Captured files live in the current form's storage directory; the data type
				// decides between taking a picture and recording a video.
				final File tempDir = this.currentForm().getStorageDir();
				final BinaryField binaryField = field.getBinaryField();
				final boolean isPicture = binaryField.getDataType().equals(BaseDataTypes.FieldDataType.PICTURE);
				src = this.inflater.inflate(Layouts.form_field_binary_element_row, null);
				final View imageFrame = src.findViewById(ViewIds.binaryFileFrame);
				final ImageView binaryFileThumbnail = (ImageView) imageFrame.findViewById(ViewIds.binaryFileThumbnail);
				// Tapping the thumbnail starts a capture only when no file exists yet, while the
				// capture button below always replaces the existing file. imageFrame becomes
				// mediaTriggerView, and onActivityResult looks up the thumbnail inside it.
				binaryFileThumbnail.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						File existingFile = PoiFormField.getBinaryFile(binaryField, tempDir);
						if(existingFile == null || !existingFile.exists()) {
							// nothing captured yet: start capturing
							File dest = replaceMediaFile(binaryField, tempDir);
							if (isPicture) {
								takePicture(dest, imageFrame, null, binaryField.getRules());
							} else {
								recordVideo(dest, imageFrame, null, binaryField.getRules());
							}
						}
					}
				});
				View fileCapture = src.findViewById(ViewIds.setBinaryFile);
				fileCapture.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						File dest = replaceMediaFile(binaryField, tempDir);
						if (isPicture) {
							takePicture(dest, imageFrame, null, binaryField.getRules());
						} else {
							recordVideo(dest, imageFrame, null, binaryField.getRules());
						}
					}
				});

				View clearBinaryFrag = src.findViewById(ViewIds.clearField);
				clearBinaryFrag.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						clearMediaFile(binaryField, tempDir);
						binaryFileThumbnail.setImageBitmap(null);
						imageFrame.setVisibility(View.GONE);
					}
				});

				// An existing picture gets a thumbnail; an existing video gets none, so its frame
				// stays hidden.
				File binaryFile = PoiFormField.getBinaryFile(binaryField, tempDir);
				Bitmap thumbnail = null;
				if(binaryFile != null && binaryFile.exists()) {
					if (binaryField.getDataType() == BaseDataTypes.FieldDataType.PICTURE) {
						thumbnail = AppHelper.getFileBitmap(binaryFile, thumbnailSize, thumbnailSize);
					}
				} else {
					// clearMediaFile also calls setModifiedNow and updateHeader, so building the
					// row of a field without a file stamps the form as modified.
					clearMediaFile(binaryField, tempDir); //remove the missing file from the field
				}
				binaryFileThumbnail.setImageBitmap(thumbnail);
				imageFrame.setVisibility(thumbnail != null ? View.VISIBLE : View.GONE);
				break;
			}
			// The date row stores the text through handleFieldText; on focus loss it saves the
			// field's stored value, not the raw text, into the history.
			case TIMEPOINT_TYPE:
			{
				final TimePointField timePoint = field.getTimepointField();
				src = this.inflater.inflate(Layouts.form_field_timepoint_row, null);
				final AutoCompleteTextView dateTextView = (AutoCompleteTextView) src.findViewById(ViewIds.dateTextView);
				defaultTextColor = dateTextView.getCurrentTextColor();

				dateTextView.setText(timePoint.getValue());


				dateTextView.addTextChangedListener(new TextWatcher()
				{
					public void beforeTextChanged(CharSequence s, int start, int count, int after)
					{

					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count)
					{

					}

					@Override
					public void afterTextChanged(Editable s)
					{
						handleFieldText(s.toString(), dateTextView, timePoint, field, presetValue, userInfoView);
					}
				});
				dateTextView.setOnFocusChangeListener(new View.OnFocusChangeListener()
				{
					@Override
					public void onFocusChange(View v, boolean hasFocus)
					{
						if (!hasFocus) {
							saveHistory(timePoint.getValue(), timePoint);
						}
					}
				});
				View dateFrag = src.findViewById(ViewIds.dateFrame);
				dateFrag.setClickable(true);
				dateFrag.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dateTextView.requestFocus();
					}
				});

				View currentDateFrag = src.findViewById(ViewIds.setToday);

				currentDateFrag.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Sets the date to now and shows the field's formatted value; setText also
						// runs the watcher, and the explicit updateFieldState refreshes the
						// validity.
						timePoint.setDate(new Date());
						dateTextView.setText(timePoint.getValue());
						updateFieldState(field, userInfoView, timePoint.isValid());
					}
				});
				View clearDateFrag = src.findViewById(ViewIds.clearField);
				clearDateFrag.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Clearing sets the date to null, and the text shows whatever the field
						// then reports as its value.
						timePoint.setDate(null);
						dateTextView.setText(timePoint.getValue());
						updateFieldState(field, userInfoView, timePoint.isValid());
					}
				});

				View dateHistoryFrag = src.findViewById(ViewIds.showHistory);
				dateHistoryFrag.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						showSuggestions(timePoint, dateTextView, new ArrayAdapter<String>(PoiFormInput.this, android.R.layout.simple_dropdown_item_1line, loadHistory(timePoint)));
					}
				});
				String[] dateHistory = loadHistory(timePoint);
				dateHistoryFrag.setVisibility(dateHistory.length > 0 ? View.VISIBLE : View.GONE);

				String currentValue = dateTextView.getText().toString();
				// Same preset rule as for text rows: the preset is applied only to an empty date
				// or one that already equals it.
				if((presetValue != null && !presetValue.isEmpty()) && (currentValue == null || currentValue.isEmpty() || currentValue.equals(presetValue))) {
					dateTextView.setText(presetValue);
					this.setPresetStyle(field, dateTextView, true);
				}
				this.updateFieldState(field, userInfoView, timePoint.isValid());
				break;
			}
			case REPETITION_ELEMENT_TYPE:
			{
				final RepetitionField repetitionField = field.getRepetitionField();
				src = this.inflater.inflate(Layouts.form_field_repetition_element_row, null);
				//Fill repetition instances
				List<FormField> fields = repetitionField.getInstances();
				// Existing instances are wrapped with the repetition as their owner, so their rows
				// have no header; the add button is set up after they are added, so it sees their
				// placeholders in the child count.
				int fieldCount = fields != null ? fields.size() : 0;
				LinearLayout repetionInstancesView = (LinearLayout) src.findViewById(ViewIds.repetionInstancesStub);
				View newRepetitionFrag = src.findViewById(ViewIds.addRepetitionInstanceFrame);
				if(fieldCount > 0) {

					for (int i = 0; i < fieldCount; i++) {
						FormField formField = fields.get(i);
						PoiFormField poiFormField = new PoiFormField(formField, repetitionField);
						addRepetitionInstance(repetitionField, repetionInstancesView, poiFormField, newRepetitionFrag, userInfoView);
					}
				}
				updateRepetitionAddButton(repetitionField, repetionInstancesView, newRepetitionFrag, userInfoView);
				this.updateFieldState(field, userInfoView, repetitionField.isValid());
				break;
			}
			case SUBFORM_TYPE:
			{
				// Subfields get no owner and inherit this row's editable flag; each is built as a
				// placeholder first and swapped in through scheduleInflate, like top-level fields.
				final SubformField subformField = field.getSubformField();
				src = this.inflater.inflate(Layouts.form_field_subform_row, null);
				TextView labelView = ((TextView) src.findViewById(ViewIds.subFormElementLabel));
				labelView.setText(subformField.getTitle());
				final ToggleButton toggleButton = (ToggleButton) src.findViewById(ViewIds.expandSubFormToggle);
				// Starts unchecked and is checked after the listener is attached, so the listener
				// runs and the instance container is shown.
				toggleButton.setChecked(false);


				final LinearLayout finalSubFormInstances = (LinearLayout) src.findViewById(ViewIds.subFormInstancesStub);

				toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
												 boolean isChecked) {
						if(isChecked) {
							finalSubFormInstances.setVisibility(View.VISIBLE);
						} else {
							finalSubFormInstances.setVisibility(View.GONE);
						}
					}
				});

				List<FormField> subfields = subformField.getFields();

				for (int i =0; i< subfields.size(); i++) {
					final ProgressBar progress1 = addProgressBar(finalSubFormInstances);
					final FormField subField = subfields.get(i);
					final int index = finalSubFormInstances.getChildCount() - 1;
					AppHelper.runOnUiThread(new Runnable()
					{
						@Override public void run()
						{
							LinearLayout fieldLayout = new LinearLayout(PoiFormInput.this);
							fieldLayout.setOrientation(LinearLayout.VERTICAL);
							addFieldRow(fieldLayout, null, new PoiFormField(subField, null), editable);
							scheduleInflate(fieldLayout, finalSubFormInstances, index, progress1);
						}
					});
				}
				toggleButton.setChecked(true);

				final ToggleButton finalToggleButton = toggleButton;
				TextView formViewLabel = (TextView) src.findViewById(ViewIds.subFormElementLabel);
				// Tapping the label acts like tapping the toggle, expanding or collapsing the
				// subform.
				formViewLabel.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						finalToggleButton.performClick();

					}
				});
				break;
			}
			// Other field types add no input row, leaving only the spacer and the header.
			default:
				src = null;
				break;
		}
		if(src != null) {
			View guard = src.findViewById(ViewIds.inputNotAllowedGuard);
			// A row layout without a guard view is added unchanged.
			if(guard != null) guard.setVisibility(!editable ? View.VISIBLE : View.GONE);

			formSendInfosLayout.addView(src);
		}
		return formSendInfosLayout;
	}

	/**
	 * Called from the text watcher. Text containing the preset marker is cleaned and set again,
	 * which re-enters this method; any other changed text is offered to the field model, and a
	 * rejected value is replaced by the stored one. The form is then stamped as modified, and the
	 * preset color and validity are updated.
	 */
	final void handleFieldText(String text, AutoCompleteTextView textElement, FormField formField, PoiFormField poiFormField, String preset, TextView userInfoView) {

		textElement.requestFocus(); //scrolls to current element

		String trimmedPlaceholder = PRESET_MARKER.trim();
		String trimmedPreset = text.replaceAll(trimmedPlaceholder, "").trim();
		if(!text.isEmpty() && !text.equals(trimmedPreset)) {
			textElement.setText(trimmedPreset); //remove placeholder
			textElement.dismissDropDown();
		} else {
			String oldValue = formField.getValue();
			if(oldValue == null || !oldValue.equals(text)) {
				//try to set & if fails - set to stored value
				boolean inputAccepted = formField.setUserValue(text);
				// When setUserValue rejects the text, the element is set back to the field's
				// stored value, which fires the watcher again.
				boolean unchanged = textElement.getText().equals(formField.getValue());
				if(!inputAccepted && !unchanged) {
					textElement.setText(formField.getValue());
				}

				currentForm().setModifiedNow();
				updateHeader();
			}
			// Text that exactly equals the preset keeps the blue style; any other text drops it
			// and removes the preset note.
			boolean comesFromPreset = text.equals(preset);
			setPresetStyle(poiFormField, textElement, comesFromPreset);
			updateFieldState(poiFormField, userInfoView, formField.isValid());
		}
	}

	/**
	 * Determine the variable name of the preset value
	 */
	@Nullable
	private String findGlobalUserDataValue(FormField formField)
	{
		// find any variable input source (should be only one of that type)
		List<DataSource> inputData = formField.getRules();
		// Returns the key of the first rule whose source is GLOBAL_USER_DATA_SOURCE; null when
		// there are no rules or none matches.
		if (inputData != null) {
			for (DataSource dataSource : inputData) {
				if (dataSource.getSource() == BaseDataTypes.InputDataSource.GLOBAL_USER_DATA_SOURCE) {
					String dataKey = dataSource.getKey();
					return dataKey;
				}
			}
		}
		return null;
	}

	/**
	 * Determine the preset value stored for the field's user data variable
	 */
	@Nullable
	private String resolvePreset(FormField formField)
	{
		// An absent or empty key gives null without reading the preferences; otherwise the stored
		// preference string is returned as it is.
		String preset = findGlobalUserDataValue(formField);
		if (preset != null && !preset.isEmpty()) {
			String value = AppHelper.getStringPreference(preset);
			return value;
		}
		return null;
	}

	/**
	 * Marking as preset always colors the text blue and adds the note; unmarking acts only when
	 * the color differs from defaultTextColor, so an element that is already plain is not touched.
	 */
	private void setPresetStyle(PoiFormField formField, TextView textElement, boolean preset)
	{
		if (preset) {
			textElement.setTextColor(BLUE_COLOR);
			formField.addNote(PRESET_MARKER);
		} else if(textElement.getCurrentTextColor() != defaultTextColor) {
			textElement.setTextColor(defaultTextColor);
			formField.removeNote(PRESET_MARKER);
		}
	}

	/**
	 * The empty error string puts the error mark on the row; the row text is replaced by the
	 * field's description, and the row stays visible while that is not empty or the field is
	 * invalid.
	 */
	final void updateFieldState(PoiFormField poiFormField, TextView userInfoView, boolean isValid)
	{
		if(userInfoView != null) { //Show human readable infos
			if(!isValid) {
				userInfoView.setError(""); //"" marks field invalid
			} else {
				userInfoView.setError(null);
			}
		}

		String newInfo = userInfoView.getText().toString();
		if(poiFormField != null) {
			newInfo = poiFormField.getDescription();
			userInfoView.setText(newInfo);
		}
		userInfoView.setVisibility(newInfo != null && !newInfo.isEmpty() || !isValid ? View.VISIBLE : View.GONE);

		// An invalid field makes the form invalid; a valid one lets the whole form be checked again.
		currentForm().updateValidity(isValid);
		// Refreshing the header may also rebuild the send info, if the form's validity flipped.
		this.updateHeader();
	}

	/**
	 * Fixed fields get no focus and no keyboard; others get the cursor placed at the end and the
	 * keyboard forced open. Filtering with null resets any earlier filtering, so the dropdown
	 * lists every entry even when text is present.
	 */
	private void showSuggestions(FormField formField, final AutoCompleteTextView textElement, ArrayAdapter<String> vocabAdapter)
	{
		if(!formField.isFixed()) {
			textElement.requestFocus();
			textElement.setSelection(textElement.getText().length());
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
		if (textElement.getText().length() > 0) {
			vocabAdapter.getFilter().filter(null);
		}
		textElement.setAdapter(vocabAdapter);
		textElement.showDropDown();
	}

	/**
	 * Writes the new value first, followed by up to four older entries that differ from it. For
	 * example, history [b, c, d, e, f] and new value "c" store "c", "b", "d", "e": the skipped
	 * duplicate still uses up a slot. Blank or null values and fields without a history key are
	 * ignored.
	 */
	private void saveHistory(String newValue, FormField formField) {
		String historyKey = formField.getHistoryKey();
		if(historyKey != null && newValue != null) {
			newValue = newValue.trim();
			if(!newValue.isEmpty()) {
				String[] history = this.loadHistory(formField);
				String entries = "";
				for (int i = 0; i < MAX_HISTORY_ENTRIES; i++) {
					if (i == 0) {
						entries += newValue + HISTORY_SEPARATOR;
					} else if (history.length > i - 1) {
						String entry = history[i - 1].trim();
						if(!newValue.equals(entry)) { // add if differs from new value (new value moves on top)
							entries += entry + HISTORY_SEPARATOR;
						}
					}
				}
				AppHelper.putStringPreference(historyKey, entries);
			}
		}
	}

	/**
	 * Returns the stored entries, with the preset, if any, as the first entry marked " < preset
	 * >". For example, stored "b=#=#=x=#=#=" with preset "x" becomes "x < preset
	 * >=#=#=b=#=#=x=#=#=", the plain "x=#=#=" is removed, and the result is ["x < preset >", "b"].
	 * Picking that first entry gives text that handleFieldText strips back to "x".
	 */
	private String[] loadHistory(FormField formField) {
		String[] history = new String[0];
		String historyKey = formField.getHistoryKey();
		if(historyKey != null) {
			String historyValues = AppHelper.getStringPreference(historyKey);
			String preset = this.resolvePreset(formField);
			if(preset != null && !preset.isEmpty()) { // make the preset the first entry in every case
				String histWithPreset = (preset + PRESET_MARKER).trim() + HISTORY_SEPARATOR;
				if(historyValues != null && !historyValues.isEmpty()) {
					historyValues = historyValues.replace(histWithPreset, ""); //remove
				}
				// Any earlier marked preset entry has just been removed, so the marked preset
				// appears exactly once, in front.
				historyValues = histWithPreset + (historyValues != null? historyValues : "");
				String presetTab = preset + HISTORY_SEPARATOR;
				if(historyValues.contains(presetTab)) {
					historyValues = historyValues.replace(presetTab, "");
				}
			}
			if(historyValues != null) {
				// String.split drops trailing empty strings, so the separator after the last entry
				// yields no empty entry.
				String[] entries = historyValues.split(HISTORY_SEPARATOR);
				List<String> filtered = new ArrayList<String>();

				for(int i = 0; i < entries.length; i++) { //remove former presets (if not first entry)
					String entry = entries[i];
					if(i == 0 || !entry.contains(PRESET_MARKER.trim())) {
						filtered.add(entry);
					}
				}
				history = filtered.toArray(new String[filtered.size()]);
			}
		}
		return history;
	}

	/**
	 * Deletes the captured file if it exists, clears the field's file, stamps the form as modified
	 * and refreshes the header.
	 */
	private void clearMediaFile(BinaryField formField, File tempDir)
	{
		File file = PoiFormField.getBinaryFile(formField, tempDir);
		if(file != null && file.exists()) {
			file.delete();
		}
		formField.setFile((File) null);
		currentForm().setModifiedNow();
		updateHeader();
	}

	/**
	 * Deletes the old file, gives the field a new file named after its unique name in tempDir
	 * (pictures add the JPEG extension from MimeType, videos get none), stamps the form as
	 * modified, and returns a File in tempDir with that name, or null when the field reports no
	 * file.
	 */
	final File replaceMediaFile(BinaryField formField, File tempDir)
	{
		clearMediaFile(formField, tempDir);
		String extension = formField.getDataType().equals(BaseDataTypes.FieldDataType.PICTURE) ? "." + MimeType.getImageExtension(MimeType.TYPE.imageJPEG) : "";

		// The file lies in the form's storage directory; the field stores its full path.
		formField.setFile(new File(tempDir, formField.getUniqueName() + extension)); //create new for each capture
		File outputFile = formField.getFile();

		File file = null;
		if(outputFile != null) {
			file = new File(tempDir.getAbsolutePath(), outputFile.getName());
		}
		currentForm().setModifiedNow();
		this.updateHeader();
		return file;
	}

	private void updateRepetitionAddButton(final RepetitionField repetitionField, final LinearLayout repetionInstancesView, View newRepetitionFrag, final TextView userInfoView)
	{
		// The child count includes placeholder bars not yet swapped in, so a pending instance
		// counts toward the maximum.
		int currentRepetitions = repetionInstancesView.getChildCount();
		Integer max = repetitionField.getMaxCount();
		final FormField template = repetitionField.getTemplate();
		final PoiFormField field = new PoiFormField(repetitionField, null);

		// The add button is shown when there is a template and the count is below the maximum
		// or there is no maximum.
		if(template != null && (max == null || currentRepetitions < max)) {
			newRepetitionFrag.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Each new instance is a copy of the template; its row is built only when the
					// repetition accepts it. v is the add frame itself, passed back in for the
					// next refresh.
					FormField instance = template.copy();
					if (repetitionField.addInstance(instance))
						addRepetitionInstance(repetitionField, repetionInstancesView, new PoiFormField(instance, repetitionField), v, userInfoView);
				}
			});

			((TextView) newRepetitionFrag.findViewById(ViewIds.repetitionTemplateElementLabel)).setText(template.getTitle()); //print name

			TextView instanceNumber = ((TextView) newRepetitionFrag.findViewById(ViewIds.newInstanceNumberTextView));
			instanceNumber.setText(formatIndex(currentRepetitions + 1));

			newRepetitionFrag.setVisibility(View.VISIBLE);
		} else {
			newRepetitionFrag.setVisibility(View.GONE);
		}
		this.updateFieldState(field, userInfoView, repetitionField.isValid());
	}

	/**
	 * Adds a placeholder bar, numbers the instance by its position in the model, builds its rows
	 * inside a host with the repetition as owner so they have no header, and swaps it in later;
	 * the add button is refreshed right away, with the placeholder counted.
	 */
	final void addRepetitionInstance(final RepetitionField repetitionField, final LinearLayout repetitionFieldsHost, final PoiFormField parentField, final View newRepetitionFrag, final TextView userInfoView)
	{
		final ProgressBar progress = addProgressBar(repetitionFieldsHost);

		final int index = repetitionFieldsHost.getChildCount() - 1;

		final ViewGroup repetitionInstance = (ViewGroup) this.inflater.inflate(Layouts.form_field_repetition_instance_row, null);
		TextView numberView = (TextView) repetitionInstance.findViewById(ViewIds.instanceNumberTextView);
		FormField field = parentField.getField();

		// indexOf gives -1 for an instance missing from the list, which shows as "0.".
		numberView.setText(formatIndex(repetitionField.getInstances().indexOf(field) + 1));

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		final LinearLayout fieldHost = new LinearLayout(this); //default layout (holds sublayout fields)
		fieldHost.setOrientation(LinearLayout.VERTICAL);
		fieldHost.setLayoutParams(params);

		AppHelper.runOnUiThread(new Runnable()
		{
			@Override public void run()
			{
				addField(fieldHost, new PoiFormField(repetitionField, null), parentField);
				repetitionInstance.addView(fieldHost);
				scheduleInflate(repetitionInstance, repetitionFieldsHost, index, progress); //will add repetitionInstance
			}
		});
		updateRepetitionAddButton(repetitionField, repetitionFieldsHost, newRepetitionFrag, userInfoView);
		repetitionInstance.findViewById(ViewIds.clearField).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FormField instance = parentField.getField();
				// The view at the instance's model position is removed, which assumes the views
				// are in the same order as the instances; the remaining ones are then numbered
				// again from 1.
				int position = repetitionField.getInstances().indexOf(instance);
				repetitionField.getInstances().remove(instance);
				if (position >= 0 && position < repetitionFieldsHost.getChildCount()) {
					repetitionFieldsHost.removeViewAt(position);
				}
				renumberInstances(repetitionFieldsHost);
				updateRepetitionAddButton(repetitionField, repetitionFieldsHost, newRepetitionFrag, userInfoView);
			}
		});

	}

	/**
	 * Sets each child's number to its position plus one, writing only the labels that differ.
	 */
	private void renumberInstances(ViewGroup repetionContainer) {
		int children = repetionContainer.getChildCount();
		for(int i=0; i < children; i++) {
			View childGroup = repetionContainer.getChildAt(i);
			TextView instanceNumber = ((TextView) childGroup.findViewById(ViewIds.instanceNumberTextView));
			String numberText = formatIndex(i + 1);
			if(!instanceNumber.getText().equals(numberText)) {
				instanceNumber.setText(numberText);
			}
		}
	}

	/**
	 * For example, 3 becomes "3.".
	 */
	private String formatIndex(int i)
	{
		return (i)+".";
	}

	/**
	 * takePicture, recordVoice and recordVideo differ only in title, fallback message, permission
	 * tag and capture tag. A null allowed means the permission has not been checked yet.
	 */
	public boolean takePicture(File dest, View motivatingButton, Boolean allowed, List<DataSource> dataSources)
	{
		return startCapture(dest, motivatingButton, AppHelper.getStringRes(ResourceIds.take_picture), AppHelper.getStringRes(ResourceIds.camera_not_available), PERMISSION_REQUEST_CAMERA, CAPTURE_PICTURE, allowed, dataSources);
	}

	public boolean recordVoice(File dest, View motivatingButton, Boolean allowed, List<DataSource> dataSources)
	{
		return startCapture(dest, motivatingButton, AppHelper.getStringRes(ResourceIds.record_voice), AppHelper.getStringRes(ResourceIds.no_mediarecorder_found), PERMISSION_REQUEST_AUDIO, CAPTURE_AUDIO, allowed, dataSources);
	}
	public boolean recordVideo(File dest, View motivatingButton, Boolean allowed, List<DataSource> dataSources)
	{
		return startCapture(dest, motivatingButton, AppHelper.getStringRes(ResourceIds.take_video), AppHelper.getStringRes(ResourceIds.camera_not_available), PERMISSION_REQUEST_VIDEO, CAPTURE_VIDEO, allowed, dataSources);
	}

	/**
	 * Stores the capture state for the later callbacks, checks the runtime permission when allowed
	 * is null and a CAMERA source exists, recreates the destination as an empty file, and starts
	 * the intent built by AppHelper. Returns true only when an intent was started; failures show
	 * fallbackMessage.
	 */
	public boolean startCapture(File dest, View motivatingButton, String title, String fallbackMessage, int permissionRequestTag, int captureTag, Boolean allowed, List<DataSource> dataSources)
	{
		boolean captureStarted = false;
		mediaFile = dest;
		mediaTriggerView = motivatingButton;
		this.mediaSources = dataSources != null? dataSources : new ArrayList<DataSource>();
		boolean hasCamera=false;
		for(DataSource dataSource : this.mediaSources) {
			// The loop stops at the first CAMERA source, so hasCamera is true when any source is
			// the camera.
			hasCamera = dataSource.getSource().equals(BaseDataTypes.InputDataSource.CAMERA);
			if(hasCamera) break;
		}

		if(allowed == null && hasCamera) {
			String permission = null;

			if(captureTag == CAPTURE_AUDIO) {
				permission = Manifest.permission.RECORD_AUDIO;
			} else if(captureTag == CAPTURE_PICTURE || captureTag == CAPTURE_VIDEO) {
				permission = Manifest.permission.CAMERA;
			}
			if(permission != null) {
				allowed = true; // granted at install time below Marshmallow
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					// When the permission is missing, checkPermission may ask for it and return
					// false; the answer then arrives in onRequestPermissionsResult.
					allowed = AppHelper.checkPermission(this, permission, true, permissionRequestTag, null);
				}
			} else {
				String warning = "Error: Unknown capture type";
				Log.d(TAG, warning);
				return captureStarted;
			}
			if(!allowed) return false; // continued from onRequestPermissionsResult
		}
		try {
			if(mediaFile != null) {
				// Any old file is deleted and a new empty one created, creating the parent
				// directories first if needed.
				if (mediaFile.exists()) mediaFile.delete();
				mediaFile.getParentFile().mkdirs();
				mediaFile.createNewFile();

				Intent intent = null;
				// cameraAvailable is true when allowed is TRUE or any source is CAMERA;
				// galleryAvailable is true when any source is GALLERY.
				boolean cameraAvailable = Boolean.TRUE.equals(allowed);
				boolean galleryAvailable = false;
				for(DataSource dataSource : this.mediaSources) {
					BaseDataTypes.InputDataSource source = dataSource.getSource();
					cameraAvailable |= source.equals(BaseDataTypes.InputDataSource.CAMERA);
					galleryAvailable |= source.equals(BaseDataTypes.InputDataSource.GALLERY);
				}

				if(captureTag == CAPTURE_AUDIO) {
					intent = AppHelper.createSoundRecordIntent(cameraAvailable, galleryAvailable, this, title, mediaFile);
				} else if(captureTag == CAPTURE_PICTURE) {
					intent = AppHelper.createImageCaptureIntent(cameraAvailable, galleryAvailable, this, title, mediaFile);
				} else if(captureTag == CAPTURE_VIDEO) {
					intent = AppHelper.createVideoCaptureIntent(cameraAvailable, galleryAvailable, this, title, mediaFile);
				}
				if (intent != null) {
					captureStarted = true;
					startActivityForResult(intent, captureTag);
				} else {
					AppHelper.showLongToast(fallbackMessage);
				}
			}
		} catch (Exception e) {
			AppHelper.showToast(fallbackMessage);
		}
		return captureStarted;
	}

	/**
	 * A read-only form closes at once without saving; an open gallery info screen is closed first;
	 * otherwise a dialog offers save, cancel or discard.
	 */
	@Override
	public void onBackPressed() {
		if(isReadOnly()) {
			super.onBackPressed(); //close
		} else if(galleryOverlay.isInfoScreenShown()) {
			galleryOverlay.setInfoScreenVisible(false);
		} else  {
			PoiForm form = currentForm();
			String subtitle = form.getValueSummary();
			String formName = form.getTitle() + (subtitle != null && !subtitle.isEmpty() ? ": " + subtitle : "");
			AlertDialog.Builder builder = AppHelper.createAlertDialogBuilder((Context) this);
			builder.setTitle(ResourceIds.save);
			builder.setMessage(AppHelper.getStringRes(ResourceIds.do_you_want_to_save_form) + "\n'" + formName + "'");
			builder.setPositiveButton(AppHelper.getStringRes(ResourceIds.yes), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					closeForm(true, false);
				}
			});
			builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					//do nothing
				}
			});
			builder.setNegativeButton(AppHelper.getStringRes(ResourceIds.no), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					closeForm(false, false);
				}
			});
			builder.show();

		}
	}

	/**
	 * Canceled results are ignored, including the final forceGc. Capture results load the file and
	 * its thumbnail in the background, place picker results fill the location field, and a
	 * successful send saves and closes the form.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode != RESULT_CANCELED) {

			final int CAPTURE = requestCode;
			if(CAPTURE == CAPTURE_PICTURE || CAPTURE == CAPTURE_VIDEO || CAPTURE == CAPTURE_AUDIO) {
				if(resultCode == RESULT_OK && mediaTriggerView != null)
				{
					// The thumbnail and its frame stay disabled until precacheThumbnail enables
					// them again.
					final ImageView binaryFileThumbnail = (ImageView) mediaTriggerView.findViewById(ViewIds.binaryFileThumbnail);
					binaryFileThumbnail.setEnabled(false); //prevent start during loading
					mediaTriggerView.setEnabled(false); //prevent start during working

					// loading image:
					binaryFileThumbnail.setImageBitmap(AppHelper.getResourceBitmap(DrawableRes.loading, thumbnailSize, thumbnailSize));

					// The frame is made visible so that the loading image is shown.
					mediaTriggerView.setVisibility(View.VISIBLE);

					Uri resultFile = data != null? data.getData() : null;
					// A returned content URI, for example from a gallery pick, is copied into
					// mediaFile in the background; without one, mediaFile is taken as already
					// written.
					if(resultFile != null) {
						try {
							// copy the returned content into the media file
							ContentResolver mediaContent = getContentResolver();
							InputStream resultFileData = mediaContent.openInputStream(resultFile);
							if (mediaFile.exists()) mediaFile.delete();

							mediaFile.getParentFile().mkdirs();
							mediaFile.createNewFile();
							final int ACTION_TAG = requestCode;
							final InputStream streamToCopy = resultFileData;
							AppHelper.runBackgroundTask(new Runnable()
							{
								@Override
								public void run()
								{
									AppHelper.streamToFile(streamToCopy, mediaFile);

									//Re cache image
									precacheThumbnail(ACTION_TAG, binaryFileThumbnail);
								}

							});
						} catch (Exception e) {
							AppHelper.showLongToast("Error saving captured file");
							Log.d(TAG, "Error saving caputred note file " + mediaFile, e);
							// On failure the partial file is deleted, the frame is enabled and
							// hidden again, and the trigger is cleared, so precacheThumbnail will
							// do nothing for it.
							if(mediaFile != null) mediaFile.delete();
							if (mediaTriggerView != null) {
								binaryFileThumbnail.setEnabled(true);
								mediaTriggerView.setEnabled(true);
								mediaTriggerView.setVisibility(View.GONE);
								mediaTriggerView = null;
							}
						}
					} else {
						AppHelper.runBackgroundTask(new Runnable() {
							@Override public void run() {
								//Re cache image
								precacheThumbnail(CAPTURE, binaryFileThumbnail);
							}
						});
					}
				}
			} else if(requestCode == REQUEST_PLACE_PICKER) {
				if (resultCode == Activity.RESULT_OK) {
					// The bounds are kept so that the next picker opens with them.
					selectedPlace = PlacePicker.getPlace(this, data);
					locationBounds = PlacePicker.getLatLngBounds(data);
					String.format("Place: %s", selectedPlace.getName());
					double lat = selectedPlace.getLatLng().latitude;
					double lon = selectedPlace.getLatLng().longitude;
					Log.i(TAG, "Picked location: " + selectedPlace.toString());

					if (this.locationInfoView != null) {
						DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
						symbols.setDecimalSeparator('.');
						symbols.setGroupingSeparator(' ');
						// The shared static format gets '.' as the decimal separator; for example,
						// lat 48.2082 and lon 16.3738123 give "lat, lon [º]: 48.2082, 16.373812;"
						// followed by the maps link.
						COORDINATE_FORMAT.setDecimalFormatSymbols(symbols);
						String coordinates = "\nlat, lon [\u00ba]: " + COORDINATE_FORMAT.format(lat) + ", " + COORDINATE_FORMAT.format(lon) + ";\n\n";
						final String link = coordinates + AppHelper.getMapsUrl(lat, lon);

						// setText runs the location row's text watcher, which stores the text in
						// the field.
						this.locationInfoView.setText(link);
						AppHelper.runBackgroundTask(new Runnable()
						{
							@Override
							public void run()
							{
							}
						});
					}
				}
			} else if(requestCode == REQUEST_SEND_FORM) { //form sent
				if (resultCode == RESULT_OK) {
					// finishWithResult(true) saves the forms and then closes this activity.
					finishWithResult(true);
				}
			}
			AppHelper.forceGc();
		}
	}

	/**
	 * Runs on a background thread. A picture is shown first with the loading overlay, then again
	 * without it once the full-resolution image is cached. Does nothing when the trigger or the
	 * file has been cleared.
	 */
	private void precacheThumbnail(final int CAPTURE_ACTION, final ImageView views) {
		if (mediaTriggerView != null && mediaFile != null) {
			mediaTriggerView.setEnabled(false); //prevent double start during loading
			File outputFile = mediaFile;
			String mediaKey = outputFile.getName();
			views.setEnabled(false);
			mediaTriggerView.setEnabled(false); //prevent start during working

			String startMsgThumbnail = "start precaching thumbnail image: " + mediaKey;
			Log.d(TAG, startMsgThumbnail);
			Bitmap thumbnail = null;
			Bitmap newImage;
			if (CAPTURE_ACTION == CAPTURE_PICTURE) {
				// The rotation fix may return another file, which is then used for both cache
				// loads.
				outputFile = AppHelper.fixPictureRotation(outputFile);
				newImage = AppHelper.getFileBitmapCached(outputFile, thumbnailSize, thumbnailSize, true, true);
				thumbnail = AppHelper.overlayBitmap(newImage, AppHelper.getResourceBitmap(DrawableRes.loading, thumbnailSize, thumbnailSize));
			} else if (CAPTURE_ACTION == CAPTURE_AUDIO) {
				newImage = AppHelper.getResourceBitmap(DrawableRes.play_sound, thumbnailSize, thumbnailSize);
			} else if (CAPTURE_ACTION == CAPTURE_VIDEO) {
				newImage = AppHelper.getResourceBitmap(DrawableRes.play_video, thumbnailSize, thumbnailSize);
			} else {
				newImage = null;
			}
			String finishMsgThumbnail = "finished precaching thumbnail image: " + mediaKey;
			Log.d(TAG, finishMsgThumbnail);
			final Bitmap finalThumbnail = thumbnail;
			AppHelper.runOnUiThread(new Runnable()
			{
				@Override public void run()
				{
					if (finalThumbnail != null) views.setImageBitmap(finalThumbnail);
					views.setEnabled(true);
					if (mediaTriggerView != null) mediaTriggerView.setEnabled(true);
					// The captured file is written: as a valid field does, it lets the whole form be checked again.
					currentForm().updateValidity(true);
					// Refreshing the header can flip the form's validity mark and rebuild the send
					// info.
					updateHeader();
				}
			});
			if (CAPTURE_ACTION == CAPTURE_PICTURE) {
				String startMsgFull = "start precaching full res (" + fullResWidth + "px) image: " + mediaKey;
				Log.d(TAG, startMsgFull);

				// Loading at full screen size only warms the cache; the result is discarded.
				AppHelper.getFileBitmapCached(outputFile, fullResWidth, fullResHeight, true, true); //warms the cache

				String finishMsgFull = "finished precaching full res (" + fullResWidth + "px) image: " + mediaKey;
				Log.d(TAG, finishMsgFull);

				final Bitmap finalImage = newImage;
				AppHelper.runOnUiThread(new Runnable()
				{
					@Override public void run()
					{
						views.setImageBitmap(finalImage);
					}
				});
			}
		}
	}

	/**
	 * Restarts the stored capture with allowed set to true or false, depending on the first grant
	 * result; the request codes here are the ones defined in InfoScreenLayout, and other codes go
	 * to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions, int[] grantResults) {
		if(requestCode == InfoScreenLayout.PERMISSION_CAMERA_PICTURE) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Recursive call
				this.takePicture(mediaFile, mediaTriggerView, true, mediaSources);
			} else {
				// A refusal still calls the capture with allowed=false, which skips the permission
				// check in startCapture.
				this.takePicture(mediaFile, mediaTriggerView, false, mediaSources);
			}
		} else if(requestCode == InfoScreenLayout.PERMISSION_CAMERA_VIDEO) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Recursive call
				this.recordVideo(mediaFile, mediaTriggerView, true, mediaSources);
			} else {
				this.recordVideo(mediaFile, mediaTriggerView, false, mediaSources);
			}
		} else if(requestCode == InfoScreenLayout.PERMISSION_RECORD_AUDIO) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.recordVoice(mediaFile, mediaTriggerView, true, mediaSources);
			} else {
				this.recordVoice(mediaFile, mediaTriggerView, false, mediaSources);
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
