package com.beltavio.android.lbs.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.ixdavan.bauinf.db.poi.PoiCategory;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.lbs.DimenRes;
import com.beltavio.android.lbs.Layouts;
import com.beltavio.android.lbs.ResourceIds;
import com.beltavio.android.lbs.ViewIds;
import com.beltavio.android.lbs.poi.ObjectOfInterest;
import com.beltavio.android.lbs.poi.PoiForm;
import com.beltavio.android.lbs.poi.PoiFormField;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that starts the space sync or upload service and shows its progress dialog; the result
 * extra carries the interest's category id.
 */
public class FormSpaceManagement extends Activity implements android.support.v4.app.g {

	public static final String logTag = FormSpaceManagement.class.getSimpleName();

	public static final String startActionKey = "space_management_start_action_key";
	/**
	 * Action ids are taken from AppHelper.getDisplayWidth(), so startActionId and finishActionId
	 * hold the same value and cannot tell the two apart.
	 */
	public static final int startActionId = AppHelper.getDisplayWidth();

	public static final int finishActionId = AppHelper.getDisplayWidth();

	public static String spaceDataFileName = "formsSpaceData.ser";

	// Extras
	public static final String categoryContextKey = "poi_category_context_key";

	/**
	 * Shared across instances and keyed by space title; each value is the stored sync JSON. Access
	 * goes through the synchronized static methods.
	 */
	private static Map<String, JSONObject> jsonCache = new HashMap<String, JSONObject>();

	private LayoutInflater layoutInflater = null;
	private TextView headlineView = null;
	private ImageView headlineIconView = null;
	ObjectOfInterest interest = null;
	private TextView spaceNameView = null;
	/**
	 * Static so the dialog runnable and later calls can reach it; at most one dialog is tracked at
	 * a time.
	 */
	static AlertDialog dialog = null;
	ProgressBar progressBar = null;
	ImageView statusImage = null;
	TextView detailsView = null;
	/**
	 * Set in initViews and read by the dialog runnable when sizing the progress bar and status
	 * image.
	 */
	static int iconWidth;
	static int iconHeight;
	TextView titleView = null;
	String spaceTitle = "";
	boolean canShare = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		setContentView(Layouts.form_space_layout);

		Intent callerIntent = getIntent();

		int interestCategoryId =
			callerIntent.getIntExtra(FormSpaceManagement.categoryContextKey, -1);
		// Only positive ids load an interest; with a missing or non-positive id, interest stays
		// null and the later calls on it fail.
		loadInterest((interestCategoryId > 0) ? Integer.valueOf(interestCategoryId) : null);

		ArrayList<String> editedFormsIds =
			callerIntent.getStringArrayListExtra("poi_form_instances_ids_to_upload");

		// The title must exist before initViews, which shows it in spaceNameView.
		spaceTitle = buildSpaceTitle(interest);

		// Runs before the loop below sets canShare, so the share button's visibility here uses the
		// default false.
		initViews();

		int jobId = callerIntent.getIntExtra(startActionKey, -1);
		// A matching start action syncs and finishes straight away; any other value falls through
		// to uploading.
		if (jobId == startActionId) {
			startSyncService(spaceTitle, interestCategoryId);
		}
		else {
			ArrayList<String> formsToSend = new ArrayList<String>();

			canShare = false;
			// Each form counts only if no edited ids were passed or its id is among them.
			for (PoiForm form : interest.getForms(true)) {

				// If editing entry, only upload/share that one
				if (!(editedFormsIds != null && !editedFormsIds.contains(form.getFormId()))) {

					// Sharing is offered once any counted form has no validation.
					canShare |= form.hasNoValidation();

					// Check if any field is invalid
					boolean allValid = true;
					for (PoiFormField formField : form.getAllFields()) {
						allValid &= formField.getField().isValid();
						if (!allValid) {
							break;
						}
					}

					// A form is queued only when every field is valid and it is outdated; an empty
					// list still starts the upload service.
					if (allValid && form.isOutdated()) {
						formsToSend.add(form.getFormId());
					}

				}
			}

			startUploadService(spaceTitle, interestCategoryId, formsToSend);
		}

	}

	/** Builds the space title from the app name, the interest's title and the sync host. */
	public static String buildSpaceTitle(ObjectOfInterest interest) {
		String spaceTitle;

		// Example: app name "Trees" and interest title "Trees" give "Trees"; title "Oaks" gives
		// "Trees - Oaks".
		String dbTitle = AppHelper.getCachedAppName(AppHelper.getDbFileName()).trim();
		String oiTitle = interest.getTitle().trim();
		// Only append OI title if different from db one
		spaceTitle = dbTitle + ((!dbTitle.equals(oiTitle)) ? " - " + oiTitle : "");

		String spaceSuffix = null;
		try {
			spaceSuffix =
				"@" + (new URL(FormSpaceManagement$SpaceSyncBackgroundService.getHostDomain())).getAuthority();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		// This string also serves as the key into jsonCache, so it must stay stable between saving
		// and loading.
		return "Space " + spaceTitle + ((spaceSuffix != null) ? spaceSuffix : "");
	}

	private void startSyncService(String spaceTitle, int interestCategoryId) {

		FormSpaceManagement$ProgressReceiver progressReceiver =
			new FormSpaceManagement$ProgressReceiver(new Handler(), this);

		Intent spaceIntent = new Intent(this, FormSpaceManagement$SpaceSyncBackgroundService.class);
		spaceIntent.putExtra("progress_receiver", progressReceiver);
		spaceIntent.putExtra("space_title", spaceTitle);
		spaceIntent.putExtra("poi_category_id_to_modify", interestCategoryId);
		// The receiver carries progress back to this activity while the service runs.
		this.startService(spaceIntent);

		// finishWithResult cancels the sync service right after it was started here.
		finishWithResult();
	}

	final void startUploadService(String spaceTitle, int interestCategoryId,
			ArrayList<String> instancesIds) {

		FormSpaceManagement$ProgressReceiver progressReceiver =
			new FormSpaceManagement$ProgressReceiver(new Handler(), this);

		Intent spaceIntent = new Intent(this, FormSpaceManagement$SpaceSyncBackgroundService.class);
		spaceIntent.putExtra("progress_receiver", progressReceiver);
		spaceIntent.putExtra("space_title", spaceTitle);
		spaceIntent.putExtra("poi_category_id_to_modify", interestCategoryId);
		spaceIntent.putStringArrayListExtra("poi_form_instances_ids_to_upload", instancesIds);
		// Online deletions go along with every upload request.
		spaceIntent.putStringArrayListExtra("poi_form_instances_ids_to_delete_online",
			interest.getFormIdsToDeleteOnline());
		this.startService(spaceIntent);
	}

	private void loadInterest(Integer interestCategoryId) {
		if (interestCategoryId != null) {
			interest =
				ObjectOfInterest.forCategory(PoiCategory.findById(interestCategoryId));
		}
	}

	private void initViews() {
		layoutInflater = getLayoutInflater();

		findViewById(ViewIds.btnCloseFrame).setOnClickListener(new FormSpaceManagement$1(this));

		headlineView = (TextView) findViewById(ViewIds.headlineText);
		headlineView.setText(AppHelper.getStringRes(ResourceIds.form_sending));
		headlineIconView = (ImageView) findViewById(ViewIds.headlinePoiIcon);
		// Icon size is read here, once the activity has resources, before any dialog uses it.
		iconHeight = (int) AppHelper.getDimensionRes(DimenRes.image_btn_icon_height);
		iconWidth = (int) AppHelper.getDimensionRes(DimenRes.image_btn_icon_width);

		spaceNameView = (TextView) findViewById(ViewIds.spaceName);
		spaceNameView.setText(spaceTitle);

		View shareButton = findViewById(ViewIds.formShareButton);
		shareButton.setVisibility((canShare) ? View.VISIBLE : View.INVISIBLE);
		shareButton.setOnClickListener(new FormSpaceManagement$2(this));

		View uploadButton = findViewById(ViewIds.formUploadButton);
		uploadButton.setOnClickListener(new FormSpaceManagement$3(this));
		// Manual erase of locally stored space data
		if (AppHelper.isDebuggable()) {
			uploadButton.setOnLongClickListener(new FormSpaceManagement$4(this));
		}

	}

	public static void shareSpace(ObjectOfInterest interest) {
		// A null URL means no cached space data exists yet, so there is nothing to share.
		String spaceUrl = buildSpaceUrl(interest);
		if (spaceUrl != null) {
			Intent shareWithIntent = new Intent(Intent.ACTION_SEND);
			String appName = AppHelper.getAppName();
			String mailSubject = appName + ": "
				+ AppHelper.getStringRes(ResourceIds.my_form_entries_for_you);
			String playStoreLink = AppHelper.getPlayStoreUrl(
				AppHelper.getPackageName());
			Spanned mailBody = Html.fromHtml(
				AppHelper.getStringRes(ResourceIds.hello)
					+ "!"
				+ "<p>"
				+ AppHelper.getStringRes(ResourceIds.i_want_to_share_my_form_entries_with_you)
				+ "</p>"
				+ AppHelper.getStringRes(ResourceIds.theme)
				+ ": <b>" + buildSpaceTitle(interest) + "</b>"
				+ "<p>"
				+ AppHelper.getStringRes(ResourceIds.click_link_to_view_in_browser)
				+ "</p>"
				+ "<a href=" + spaceUrl + ">" + spaceUrl + "</a><br><br>"
				+ AppHelper.getStringRes(ResourceIds.sent_from_my_app)
				+ " " + appName
				+ ((playStoreLink != null) ?
						(" (Android: <a href=" + playStoreLink + ">" + playStoreLink + "</a>)")
					: ""
				)
			);
			shareWithIntent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
			shareWithIntent.putExtra(Intent.EXTRA_TEXT, mailBody);
			shareWithIntent.setType("text/plain");
			AppHelper.getContext().startActivity(
				Intent.createChooser(
					shareWithIntent,
					AppHelper.getStringRes(ResourceIds.share_via)
				)
			);
		}
		else {
			Log.e(logTag, "Space not available to be shared.");
		}
	}

	private static String fetchLocator(ObjectOfInterest interest) {
		// Stays empty if the cache has no entry or the "result.locator" path is missing.
		String spaceLocator = "";
		JSONObject jsonData =
			loadCachedSpace(buildSpaceTitle(interest), interest);
		if (jsonData != null) {
			try {
				spaceLocator = jsonData.getJSONObject("result").getString("locator");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return spaceLocator;
	}

	public static String buildSpaceUrl(ObjectOfInterest interest) {
		// Loads the cache twice, once directly and once through fetchLocator; a missing locator
		// gives a URL ending in "/space/".
		return
			(loadCachedSpace(buildSpaceTitle(interest), interest) != null)
				? FormSpaceManagement$SpaceSyncBackgroundService.getHostDomain()
					+ "/space/" + fetchLocator(interest)
				: null;
	}

	void showSyncDialog(boolean success) {
		// The old dialog is dismissed first so the runnable builds a fresh one instead of
		// appending to it.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		String spaceUrl = buildSpaceUrl(interest);
		String spaceLink = "<a href=" + spaceUrl + ">" + spaceUrl + "</a>";
		// Finished dialog with buttons and no cancel; the link is shown only when sharing is
		// possible.
		showProgressDialog(
			AppHelper.getStringRes((canShare) ?
				ResourceIds.sending_to
				: ResourceIds.form_sending),
			((canShare) ? spaceLink : "")
			+ "<br>"
			+ AppHelper.getStringRes(((success) ?
				ResourceIds.finished_and_complete
				: ResourceIds.finished_but_incomplete_retry)),
			true, false, success);
	}

	final void showProgressDialog(String title, String details, boolean showButtons,
			boolean showCancel, Boolean success) {
		AppHelper.runOnUiThread(
			new FormSpaceManagement$5(this, details, title, showButtons, success, showCancel)
		);
	}

	void setHtmlText(TextView textView, String htmlContent) {
		textView.setText(Html.fromHtml(htmlContent));
	}

	/**
	 * On a cache miss the whole file is reread and replaces jsonCache, dropping entries that are
	 * only in memory.
	 */
	static synchronized JSONObject loadCachedSpace(String spaceTitle,
			ObjectOfInterest interest) {

		JSONObject syncJson = jsonCache.get(spaceTitle);
		if (syncJson == null) {
			try {
				File spaceSyncDataFile = spaceDataFile(interest);
				if (spaceSyncDataFile != null) {
					FileInputStream fis = new FileInputStream(spaceSyncDataFile);
					ObjectInputStream ois = new ObjectInputStream(fis);
					// The file holds a HashMap from title to JSON string, as written by
					// saveSpaceData.
					HashMap loadedJsonCache = (HashMap) ois.readObject();
					ois.close();
					fis.close();

					Map<String, JSONObject> _jsonCache = new HashMap<String, JSONObject>();
					if (loadedJsonCache != null) {
						try {
							for (Object objSpaceTitle : loadedJsonCache.keySet()) {
								// A bad JSON entry stops the loop, so later entries are left out
								// of the new cache.
								_jsonCache.put(
									(String) objSpaceTitle,
									new JSONObject((String) loadedJsonCache.get(objSpaceTitle))
								);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					jsonCache = _jsonCache;
					syncJson = jsonCache.get(spaceTitle);
				}
			} catch (IOException ex) {
				Log.e(logTag, "Error restoring space data from file"
					+ ": IO", ex);
			} catch (ClassNotFoundException ex) {
				Log.e(logTag, "Error restoring space data from file"
					+ ": Class not found", ex);
			}
		}

		return syncJson;
	}

	public static synchronized boolean deleteSpaceData(ObjectOfInterest interest) {

		// The memory cache is cleared even if deleting the file then fails.
		jsonCache.clear();

		boolean deleted = false;
		File spaceSyncDataFile = spaceDataFile(interest);

		try {
			// spaceDataFile creates a missing file, so delete usually has a file to act on.
			deleted = (spaceSyncDataFile != null) ? spaceSyncDataFile.delete() : false;
		}
		finally {
			if (!deleted) {
				Log.e(logTag, "Error deleting space data to file: "
					+ ((spaceSyncDataFile != null) ?
					spaceSyncDataFile.getAbsolutePath()	: " [no file!]"));
			}
		}

		// Clear 'sync with that space'-markers for forms
		for (PoiForm form : interest.getForms(false)) {
			form.clearSyncMarker();
		}

		return deleted;
	}

	static synchronized void saveSpaceData(String spaceTitle, JSONObject syncJson,
			ObjectOfInterest interest) {

		// The memory cache is updated even when writing the file fails.
		jsonCache.put(spaceTitle, syncJson);

		File spaceSyncDataFile = spaceDataFile(interest);
		boolean saved = false;

		try {
			if (spaceSyncDataFile != null) {

				try {
					Map<String, String> writeJsonCache = new HashMap<String, String>();
					// JSONObject is not Serializable, so each entry is stored as its string form.
					for (String objSpaceTitle : jsonCache.keySet()) {
						writeJsonCache.put(objSpaceTitle, jsonCache.get(objSpaceTitle).toString());
					}

					FileOutputStream fos = new FileOutputStream(spaceSyncDataFile);
					ObjectOutputStream oos = new ObjectOutputStream(fos);
					oos.writeObject(writeJsonCache);
					oos.close();
					fos.close();
					saved = true;

				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}

		}
		finally {
			if (!saved) {
				Log.e(logTag, "Error saving space data to file: "
					+ ((spaceSyncDataFile != null) ?
					spaceSyncDataFile.getAbsolutePath() : " [no file!]"));
			}
		}
	}

	/** Returns the local space data file, creating it if missing; null if it cannot be created. */
	public static File spaceDataFile(ObjectOfInterest interest) {
		File spaceSyncDataFile = null;
		// With a null interest, null is returned and nothing is created.
		if (interest != null) {
			File imgPath = interest.getDataDirectory();
			spaceSyncDataFile = new File(imgPath, spaceDataFileName);
		}

		if (spaceSyncDataFile != null && !spaceSyncDataFile.exists()) {
			try {
				spaceSyncDataFile.createNewFile();

				// Clear 'sync with that space'-markers for forms if no space data existing
				for (PoiForm form : interest.getForms(false)) {
					form.clearSyncMarker();
				}
			} catch (IOException e) {
				Log.e(logTag, "Could not create local space data file", e);
				// Null tells callers to skip file I/O.
				spaceSyncDataFile = null;
			}
		}

		return spaceSyncDataFile;
	}

	/** Cancels the sync service and finishes with the interest's category as result. */
	final void finishWithResult() {
		// The sync service is always cancelled here, even after a finished upload.
		FormSpaceManagement$SpaceSyncBackgroundService.cancel();

		Intent resultIntent = new Intent();
		if (interest != null) {
			resultIntent.putExtra(categoryContextKey, interest.getCategory().getId());
		}
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	@Override
	public void onBackPressed() {
		finishWithResult();
		// finish() has already run; super still handles the back press in the usual way.
		super.onBackPressed();
	}
}
