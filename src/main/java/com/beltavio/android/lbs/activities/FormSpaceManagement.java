/*
 * Sends a category's form entries to a remote space and shows how it goes. The activity reads the
 * category from its starting intent and builds a space title. In sync mode it starts the
 * background service and finishes at once. Otherwise it picks the forms that are fully valid and
 * outdated, and starts the service to upload them. The nested service gets a client-credentials
 * token, asks for the space when no cached entry exists, enqueues deletions and then uploads over
 * HTTP, and reports back through a ProgressReceiver, which drives the activity's dialogs. Space
 * entries are kept in a static map keyed by space title, mirrored to a serialized file in the
 * category's forms directory.
 */
package com.beltavio.android.lbs.activities;

import android.support.v4.app.ActivityCompat;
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
import android.app.IntentService;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import at.ixdavan.bauinf.utils.ConfigRegistry;
import com.beltavio.android.backend.backendAccess.DatabaseManager;
import com.beltavio.android.lbs.poi.forms.BinaryField;
import java.util.List;
import java.util.concurrent.TimeUnit;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Screen that starts a space sync or upload for one category and shows the progress dialogs fed by
 * ProgressReceiver.
 */
public class FormSpaceManagement extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

	public static final String logTag = FormSpaceManagement.class.getSimpleName();

	/**
	 * Intent extra key. When its int value equals startActionId, onCreate takes the sync path; any
	 * other value, or a missing extra, takes the upload path.
	 */
	public static final String startActionKey = "space_management_start_action_key";
	/**
	 * Action ids are taken from AppHelper.nextId(), which hands out a new id on each call.
	 */
	public static final int startActionId = AppHelper.nextId();

	public static final int finishActionId = AppHelper.nextId();

	/**
	 * Name of the serialized cache file that spaceDataFile places inside each category's forms
	 * directory.
	 */
	public static String spaceDataFileName = "formsSpaceData.ser";

	// Extras
	public static final String categoryContextKey = "poi_category_context_key";

	/**
	 * Space title to JSON entry, shared by every activity instance and the service. It is only
	 * touched from the synchronized static methods below, and loadCachedSpace may replace the
	 * whole map when it reads the file.
	 */
	private static Map<String, JSONObject> jsonCache = new HashMap<String, JSONObject>();

	private LayoutInflater layoutInflater = null;
	private TextView headlineView = null;
	private ImageView headlineIconView = null;
	ObjectOfInterest interest = null;
	private TextView spaceNameView = null;
	/**
	 * Static, so a dialog shown for one activity instance is still reachable here; showSyncDialog
	 * dismisses it before showing the next one.
	 */
	static AlertDialog dialog = null;
	ProgressBar progressBar = null;
	ImageView statusImage = null;
	TextView detailsView = null;
	static int iconWidth;
	static int iconHeight;
	TextView titleView = null;
	String spaceTitle = "";
	/**
	 * True when at least one considered form reports hasNoValidation. It decides whether the share
	 * button is visible and whether the sync dialog shows the space link.
	 */
	boolean canShare = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to be called before setContentView; calling it afterwards
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		setContentView(Layouts.form_space_layout);

		Intent callerIntent = getIntent();

		// A missing extra gives -1, and any id of 0 or less leaves interest null. The steps below
		// call methods on interest directly, so callers pass a positive category id.
		int interestCategoryId =
			callerIntent.getIntExtra(FormSpaceManagement.categoryContextKey, -1);
		loadInterest((interestCategoryId > 0) ? Integer.valueOf(interestCategoryId) : null);

		// Optional list of form ids being edited. When it is null, every form of the category is
		// considered; otherwise only the listed ones are.
		ArrayList<String> editedFormsIds =
			callerIntent.getStringArrayListExtra("poi_form_instances_ids_to_upload");

		// Computed before initViews, because initViews writes this title into spaceNameView.
		spaceTitle = buildSpaceTitle(interest);

		initViews();

		// Only an exact match with startActionId selects sync mode; every other value, including
		// the -1 default, goes to upload mode.
		int jobId = callerIntent.getIntExtra(startActionKey, -1);
		if (jobId == startActionId) {
			startSyncService(spaceTitle, interestCategoryId);
		}
		else {
			ArrayList<String> formsToSend = new ArrayList<String>();

			canShare = false;
			for (PoiForm form : interest.getPoiForms(true)) {

				// If editing entry, only upload/share that one
				if (!(editedFormsIds != null && !editedFormsIds.contains(form.getFormId()))) {

					canShare |= form.hasNoValidation();

					// Check if any field is invalid
					boolean allValid = true;
					// Stops at the first invalid field, so one bad field keeps the whole form out
					// of the upload.
					for (PoiFormField formField : form.getAllFields()) {
						allValid &= formField.getField().isValid();
						if (!allValid) {
							break;
						}
					}

					// Only forms that are both fully valid and outdated are sent; a valid form
					// that is not outdated is left out.
					if (allValid && form.isOutdated()) {
						formsToSend.add(form.getFormId());
					}

				}
			}

			// initViews ran while canShare was still false, so visibility is set again here from
			// the result of the loop.
			findViewById(ViewIds.formShareButton).setVisibility((canShare) ? View.VISIBLE : View.INVISIBLE);
			// An empty list still goes to the service. It then only makes sure the space exists
			// and reports that it has finished.
			startUploadService(spaceTitle, interestCategoryId, formsToSend);
		}

	}

	/** Builds the space title from the app name, the interest's title and the sync host. */
	public static String buildSpaceTitle(ObjectOfInterest interest) {
		String spaceTitle;

		// The database's cached app name is the first part of the title, and also the part
		// compared with the interest's label.
		String dbTitle = AppHelper.getCachedAppName(AppHelper.getDbFileName()).trim();
		String oiTitle = interest.getLabel().trim();
		// Only append OI title if different from db one
		spaceTitle = dbTitle + ((!dbTitle.equals(oiTitle)) ? " - " + oiTitle : "");

		String spaceSuffix = null;
		// The suffix is "@" plus the URL authority (host and any port) of the configured host
		// domain. If that domain cannot be parsed, the exception is printed and the suffix is left
		// off.
		try {
			spaceSuffix =
				"@" + (new URL(FormSpaceManagement.SpaceSyncBackgroundService.getHostDomain())).getAuthority();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		// The result is also the key in jsonCache and in the cache file, so changing this format
		// makes existing cached entries unreachable.
		return "Space " + spaceTitle + ((spaceSuffix != null) ? spaceSuffix : "");
	}

	private void startSyncService(String spaceTitle, int interestCategoryId) {

		// The Handler is created on this thread, so the receiver's callbacks are posted back to
		// it.
		ProgressReceiver progressReceiver =
			new ProgressReceiver(new Handler(), this);

		// No upload or delete id lists are put in, so the service only makes sure the space exists
		// and then sends its finish code.
		Intent spaceIntent = new Intent(this, FormSpaceManagement.SpaceSyncBackgroundService.class);
		spaceIntent.putExtra("progress_receiver", progressReceiver);
		spaceIntent.putExtra("space_title", spaceTitle);
		spaceIntent.putExtra("poi_category_id_to_modify", interestCategoryId);
		this.startService(spaceIntent);

		// The activity finishes straight away. finishWithResult also sets the service's cancelled
		// flag, which onHandleIntent clears when it starts handling the intent.
		finishWithResult();
	}

	final void startUploadService(String spaceTitle, int interestCategoryId,
			ArrayList<String> instancesIds) {

		ProgressReceiver progressReceiver =
			new ProgressReceiver(new Handler(), this);

		Intent spaceIntent = new Intent(this, FormSpaceManagement.SpaceSyncBackgroundService.class);
		spaceIntent.putExtra("progress_receiver", progressReceiver);
		spaceIntent.putExtra("space_title", spaceTitle);
		spaceIntent.putExtra("poi_category_id_to_modify", interestCategoryId);
		// The service uploads exactly these ids. An empty list leads straight to a finish report
		// once the space exists.
		spaceIntent.putStringArrayListExtra("poi_form_instances_ids_to_upload", instancesIds);
		// Ids that the interest lists as deleted locally; the service enqueues their online
		// deletion before the uploads.
		spaceIntent.putStringArrayListExtra("poi_form_instances_ids_to_delete_online",
			interest.listToBeDeletedFiles());
		this.startService(spaceIntent);
	}

	private void loadInterest(Integer interestCategoryId) {
		// A null id leaves interest unchanged, which is null on a fresh activity.
		if (interestCategoryId != null) {
			interest =
				ObjectOfInterest.forCategory(PoiCategory.findById(interestCategoryId));
		}
	}

	private void initViews() {
		layoutInflater = getLayoutInflater();

		findViewById(ViewIds.btnCloseFrame).setOnClickListener(new CloseButtonListener(this));

		headlineView = (TextView) findViewById(ViewIds.headlineText);
		headlineView.setText(AppHelper.getStringRes(ResourceIds.form_sending));
		headlineIconView = (ImageView) findViewById(ViewIds.headlinePoiIcon);
		// Stored in static fields, so every instance shares the icon size from the latest
		// initViews call.
		iconHeight = (int) AppHelper.getDimensionRes(DimenRes.image_btn_icon_height);
		iconWidth = (int) AppHelper.getDimensionRes(DimenRes.image_btn_icon_width);

		spaceNameView = (TextView) findViewById(ViewIds.spaceName);
		spaceNameView.setText(spaceTitle);

		View shareButton = findViewById(ViewIds.formShareButton);
		// At this point in onCreate canShare is still false, so the button starts invisible until
		// onCreate sets it again.
		shareButton.setVisibility((canShare) ? View.VISIBLE : View.INVISIBLE);
		shareButton.setOnClickListener(new ShareButtonListener(this));

		View uploadButton = findViewById(ViewIds.formUploadButton);
		uploadButton.setOnClickListener(new UploadButtonListener(this));
		// Manual erase of locally stored space data
		if (AppHelper.isDebuggable()) {
			uploadButton.setOnLongClickListener(new DeleteSpaceDataListener(this));
		}

	}

	public static void shareSpace(ObjectOfInterest interest) {
		// buildSpaceUrl gives null when there is no cached entry for this title, so sharing needs
		// a completed sync first.
		String spaceUrl = buildSpaceUrl(interest);
		if (spaceUrl != null) {
			Intent shareWithIntent = new Intent(Intent.ACTION_SEND);
			String appName = AppHelper.getAppName();
			String mailSubject = appName + ": "
				+ AppHelper.getStringRes(ResourceIds.my_form_entries_for_you);
			String playStoreLink = AppHelper.getPlayStoreUrl(
				AppHelper.getPackageName());
			// The body is HTML turned into a Spanned, so EXTRA_TEXT carries styled text even
			// though the type is text/plain. The store link part is added only when a store URL is
			// available.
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
			// Shows a chooser so the user picks the app that sends the message.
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
		// Starts as the empty string, which is what is returned when there is no entry, or when
		// "result" or "locator" is missing from it.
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
		// The host domain plus "/space/" plus the locator. For a locator "xyz" this gives host +
		// "/space/xyz". It is null whenever no entry is cached for the title.
		return
			(loadCachedSpace(buildSpaceTitle(interest), interest) != null)
				? FormSpaceManagement.SpaceSyncBackgroundService.getHostDomain()
					+ "/space/" + fetchLocator(interest)
				: null;
	}

	void showSyncDialog(boolean success) {
		// Closes the previous progress dialog so that only the final one stays on screen.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		String spaceUrl = buildSpaceUrl(interest);
		String spaceLink = "<a href=" + spaceUrl + ">" + spaceUrl + "</a>";
		// With canShare set, the title is the sending_to text and the details start with the space
		// link. Otherwise the title is form_sending and no link is shown. The last line reads
		// complete or incomplete-retry depending on success. Buttons are shown and the cancel
		// button is hidden.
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
		// Posted to the UI thread, so this may be called from any thread.
		AppHelper.runOnUiThread(
			new ShowProgressDialog(this, details, title, showButtons, success, showCancel)
		);
	}

	void setHtmlText(TextView textView, String htmlContent) {
		textView.setText(Html.fromHtml(htmlContent));
	}

	static synchronized JSONObject loadCachedSpace(String spaceTitle,
			ObjectOfInterest interest) {

		// A hit in memory skips the file completely; the file is only read on a miss.
		JSONObject syncJson = jsonCache.get(spaceTitle);
		if (syncJson == null) {
			try {
				// spaceDataFile creates an empty file when none exists. Reading an empty file
				// makes the ObjectInputStream constructor throw an EOFException, which the
				// IOException branch logs, and null is returned.
				File spaceSyncDataFile = spaceDataFile(interest);
				if (spaceSyncDataFile != null) {
					FileInputStream fis = new FileInputStream(spaceSyncDataFile);
					ObjectInputStream ois = new ObjectInputStream(fis);
					// The file holds a HashMap of title to JSON text, as written by saveSpaceData;
					// each value is parsed back into a JSONObject below.
					HashMap loadedJsonCache = (HashMap) ois.readObject();
					ois.close();
					fis.close();

					Map<String, JSONObject> _jsonCache = new HashMap<String, JSONObject>();
					if (loadedJsonCache != null) {
						try {
							// The first entry whose text fails to parse ends the loop. Entries
							// parsed before it are kept and the rest are dropped.
							for (Object objSpaceTitle : loadedJsonCache.keySet()) {
								_jsonCache.put(
									(String) objSpaceTitle,
									new JSONObject((String) loadedJsonCache.get(objSpaceTitle))
								);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// The map read from the file replaces the in-memory one. saveSpaceData writes
					// all of memory on every save, so after a successful save the two agree.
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

		// Clears the entries for every title, not only this interest's, before the file is
		// removed.
		jsonCache.clear();

		boolean deleted = false;
		File spaceSyncDataFile = spaceDataFile(interest);

		try {
			// spaceDataFile creates the file when it is missing, so delete normally finds a file.
			// A null file counts as not deleted.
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
		for (PoiForm form : interest.getPoiForms(false)) {
			form.clearSyncMarker();
		}

		return deleted;
	}

	static synchronized void saveSpaceData(String spaceTitle, JSONObject syncJson,
			ObjectOfInterest interest) {

		// The in-memory entry is updated first, so it is kept for this process even when writing
		// the file fails.
		jsonCache.put(spaceTitle, syncJson);

		File spaceSyncDataFile = spaceDataFile(interest);
		boolean saved = false;

		try {
			if (spaceSyncDataFile != null) {

				try {
					// Each JSONObject is written as its string form, because org.json's JSONObject
					// is not Serializable; loadCachedSpace parses the strings back.
					Map<String, String> writeJsonCache = new HashMap<String, String>();
					for (String objSpaceTitle : jsonCache.keySet()) {
						writeJsonCache.put(objSpaceTitle, jsonCache.get(objSpaceTitle).toString());
					}

					// Rewrites the whole file with every cached title on each save, not just the
					// entry that changed.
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
			// saved stays false when there is no file or the write threw, and either case is
			// logged with the path or " [no file!]".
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
		if (interest != null) {
			// The file lives in the interest's forms directory, so each category has its own cache
			// file.
			File imgPath = interest.getFormsDir();
			spaceSyncDataFile = new File(imgPath, spaceDataFileName);
		}

		if (spaceSyncDataFile != null && !spaceSyncDataFile.exists()) {
			try {
				spaceSyncDataFile.createNewFile();

				// Clear 'sync with that space'-markers for forms if no space data existing
				for (PoiForm form : interest.getPoiForms(false)) {
					form.clearSyncMarker();
				}
			} catch (IOException e) {
				Log.e(logTag, "Could not create local space data file", e);
				// When the file cannot be created the method returns null. Callers then skip
				// reading and writing and log an error.
				spaceSyncDataFile = null;
			}
		}

		return spaceSyncDataFile;
	}

	/** Cancels the sync service and finishes with the interest's category as result. */
	final void finishWithResult() {
		FormSpaceManagement.SpaceSyncBackgroundService.cancel();

		Intent resultIntent = new Intent();
		if (interest != null) {
			// Gives the caller the category id under the same key that was used to start this
			// activity.
			resultIntent.putExtra(categoryContextKey, interest.getCategory().getId());
		}
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	@Override
	public void onBackPressed() {
		finishWithResult();
		super.onBackPressed();
	}

	/**
	 * Perform the actual space form upload in the background, OAuth authenticate if needed.
	 */
	public static class SpaceSyncBackgroundService extends IntentService {


	    /**
	     * MIME strings used for the request bodies and content-type headers below.
	     */
	    private static final String formUrlEncodedMimeKey = "application/x-www-form-urlencoded";
	    private static final String multipartMimeKey = "multipart/form-data";
	    private static final String textPlainMimeKey = "text/plain";
	    private static final String jpegMimeKey = "image/jpeg";
	    private static final String octetStreamMimeKey = "application/octet-stream";

	    /**
	     * Extra keys. The activity puts these extras using the same literal strings, so both sides
	     * have to be changed together.
	     */
	    public static final String progressReceiverKey = "progress_receiver";
	    public static final String spaceTitleKey = "space_title";
	    public static final String poiCategoryIdKey = "poi_category_id_to_modify";
	    public static final String uploadFormIdsKey = "poi_form_instances_ids_to_upload";
	    public static final String deleteOnlineFormIdsKey = "poi_form_instances_ids_to_delete_online";
	    private static final String missingBinariesKey = "missing_binaries";
	    /**
	     * Keys read from JSON responses. Space entries hold a "result" object that carries "id"
	     * and "locator", and the token response holds "token_type" and "access_token".
	     */
	    private static final String resultKey = "result";
	    private static final String titleKey = "title";
	    private static final String idKey = "id";
	    private static final String successKey = "success";
	    private static final String locatorKey = "locator";
	    private static final String tokenTypeKey = "token_type";
	    private static final String accessTokenKey = "access_token";

	    private static final MediaType formUrlEncodedMediaType = MediaType.parse(formUrlEncodedMimeKey);
	    private static final MediaType multipartMediaType = MediaType.parse(multipartMimeKey);
	    private static final MediaType textPlainMediaType = MediaType.parse(textPlainMimeKey);
	    private static final MediaType jpegMediaType = MediaType.parse(jpegMimeKey);
	    private static final MediaType octetStreamMediaType = MediaType.parse(octetStreamMimeKey);

	    /**
	     * Lazily read from the "General" config. Because the default is the cached null, a missing
	     * setting is looked up again on every call.
	     */
	    private static String cachedHostDomain = null;
	    private static String cachedClientId = null;
	    private static String cachedClientSecret = null;

	    /**
	     * Volatile because cancel() is called from the activity's thread while the service's
	     * worker thread reads the flag in its loops.
	     */
	    public static volatile boolean cancelled = false;

	    /**
	     * OAuth token response, fetched on first use.
	     */
	    JSONObject tokenResponse = null;

	    private final int maxParallelRequests = 2;
	    OkHttpClient httpClient = null;
	    private ResultReceiver progressReceiver = null;
	    boolean overallSuccess = true;
	    /**
	     * Count to avoid infinite retries
	     */
	    int uploadRound = 0;
	    ObjectOfInterest poi = null;
	    /**
	     * ids of form instances to delete online.
	     */
	    private List<String> idsToDelete = new ArrayList<>();
	    private List<PoiForm> formsToUpload = new ArrayList<>();
	    /**
	     * Each enqueued upload call, mapped to the form it sends; it is cleared at the start of
	     * every intent.
	     */
	    Map<Call, PoiForm> pendingCalls = new HashMap<>();
	    /**
	     * The upload and delete counters are reset at the start of each batch, and the totals are
	     * set from the list sizes.
	     */
	    private int completedUploads = 0;
	    int totalUploads = 0;
	    int completedDeletes = 0;
	    int totalDeletes = 0;
	    String spaceTitle = "";

	    /**
	     * Package-level static forwarders, so other classes holding a service reference can reach
	     * these private instance methods.
	     */
	    static String describeForm(SpaceSyncBackgroundService service, PoiForm form) {
	        return service.describeForm(form);
	    }

	    static void uploadForms(SpaceSyncBackgroundService service, List<PoiForm> forms) {
	        service.uploadForms(forms);
	    }

	    static void sendOverallProgress(SpaceSyncBackgroundService service, boolean success) {
	        service.sendOverallProgress(success);
	    }

	    public static String getHostDomain() {
	        if (cachedHostDomain == null) {
	            // Used both by this service and by the activity's static title and URL builders,
	            // so all of them share one cached value.
	            cachedHostDomain = ConfigRegistry.getConfig("General").getString("used_space_host_domain", cachedHostDomain);
	        }
	        return cachedHostDomain;
	    }

	    public static String getClientId() {
	        if (cachedClientId == null) {
	            cachedClientId = ConfigRegistry.getConfig("General").getString("space_client_id", cachedClientId);
	        }
	        return cachedClientId;
	    }

	    public static String getClientSecret() {
	        if (cachedClientSecret == null) {
	            cachedClientSecret = ConfigRegistry.getConfig("General").getString("space_client_secret", cachedClientSecret);
	        }
	        return cachedClientSecret;
	    }

	    private void selectPoiCategory(Integer poiCategoryId) {
	        if (poiCategoryId != null) {
	            poi = ObjectOfInterest.forCategory(PoiCategory.findById(poiCategoryId));
	        }
	    }

	    @Override
	    protected void onHandleIntent(@Nullable Intent intent) {
	        // Clears a cancel left over from an earlier run; a cancel during this run stops the
	        // loops from starting more calls.
	        cancelled = false;

	        progressReceiver = intent.getParcelableExtra(progressReceiverKey);
	        int poiCategoryId = intent.getIntExtra(poiCategoryIdKey, -1);
	        // An id of 0 or less leaves poi as it was, which is null for a freshly created
	        // service.
	        selectPoiCategory(poiCategoryId > 0 ? poiCategoryId : null);

			/*
	         * Upload step
			 */
	        uploadRound = 0;
	        // The same service instance can handle several intents in turn, so the per-intent
	        // state is reset here.
	        formsToUpload.clear();
	        pendingCalls.clear();
	        idsToDelete.clear();

	        List<String> poiFormInstancesIdsToUpload = intent.getStringArrayListExtra(uploadFormIdsKey);
	        idsToDelete = intent.getStringArrayListExtra(deleteOnlineFormIdsKey);
	        List<PoiForm> allForms = poi.getPoiForms(true);
	        // Keeps the category's form order and takes only the forms whose ids were passed; a
	        // null id list selects none.
	        for (PoiForm form : allForms) {
	            if (poiFormInstancesIdsToUpload != null && poiFormInstancesIdsToUpload.contains(form.getFormId()))
	                formsToUpload.add(form);
	        }
	        spaceTitle = intent.getStringExtra(spaceTitleKey);

	        sendProgress(AppHelper.getStringRes(ResourceIds.currently_sending), AppHelper.getStringRes(ResourceIds.connecting), overallSuccess);

	        // Build an HTTP client to use for this Intent
	        httpClient = new OkHttpClient.Builder()
	                .connectTimeout(0, TimeUnit.SECONDS)
	                .writeTimeout(0, TimeUnit.SECONDS)
	                .readTimeout(0, TimeUnit.SECONDS).build();

	        // Both steps only enqueue asynchronous calls, so deletions and uploads can still
	        // overlap on the network.
	        deleteOnlineForms(idsToDelete); // delete first
	        uploadForms(formsToUpload);
	    }

	    /**
	     * Stop starting further asynchronous uploads and deletions.
	     */
	    public static void cancel() {
	        cancelled = true;
	    }

	    private void uploadForms(List<PoiForm> poiFormsToUpload) {
	        // Each call counts as one round, including the calls that return early below.
	        uploadRound++;
	        overallSuccess = false; // check again on finish
	        // With airplane mode on, a failure with the no-connection message is reported as a
	        // progress update, not with the finish code.
	        if (AppHelper.isAirplaneModeOn(this)) {
	            sendProgress(AppHelper.getStringRes(ResourceIds.error_sending), AppHelper.getStringRes(ResourceIds.no_connection), overallSuccess);
	            return;
	        }
	        overallSuccess = true;
	        // A null list, or a third round, ends the batch with a finish report flagged as
	        // success.
	        if (poiFormsToUpload == null || uploadRound > 2) {
	            sendOverallProgress(overallSuccess);
	            return;
	        }

	        final String title = AppHelper.getStringRes(ResourceIds.currently_sending);
	        sendProgress(title, AppHelper.getStringRes(ResourceIds.connecting), overallSuccess);
	        // The space is requested only when no cached entry exists. The check is then repeated,
	        // because createSpace reports nothing itself.
	        if (!hasSpace(poi)) {
	            createSpace();
	        }
	        // Still no space: an error is shown, no finish code is sent, and nothing is uploaded.
	        if (!hasSpace(poi)) {
	            // error creating space entry
	            overallSuccess &= false;
	            sendProgress(AppHelper.getStringRes(ResourceIds.error_sending), "", overallSuccess);
	            return;
	        }

	        completedUploads = 0;
	        totalUploads = poiFormsToUpload.size();
	        // Each form gets its own request and call, recorded in pendingCalls before it is
	        // enqueued. A cancel stops the loop, so later forms are not sent and success is
	        // cleared.
	        for (int index = 0; index < poiFormsToUpload.size(); index++) {
	            if (cancelled) {
	                overallSuccess &= false;
	                break;
	            }
	            final PoiForm form = poiFormsToUpload.get(index);
	            Request webPostRequest = buildFormUploadRequest(form);
	            Log.d(FormSpaceManagement.logTag, webPostRequest.toString());
	            // Start a new HTTP call in background, using the httpClient instance and the POST request that was created previously
	            sendProgress(title, AppHelper.getStringRes(ResourceIds.sending_form) + " " + describeForm(form), overallSuccess);

	            Call uploadCall = httpClient.newCall(webPostRequest);
	            pendingCalls.put(uploadCall, form);
	            uploadCall.enqueue(new FormUploadCallback(this, form, title, poiFormsToUpload));
	        }
	        // With nothing enqueued, no callback runs for this batch, so the finish report is sent
	        // here.
	        if (poiFormsToUpload.size() == 0) { // no form to upload
	            sendOverallProgress(overallSuccess);
	        }
	    }

	    /**
	     * Delete all selected forms online, but in parallel
	     */
	    private void deleteOnlineForms(List<String> idsToDelete) {
	        // Deletions need a space id that is already cached. Unlike uploads, this never asks
	        // for a space to be created.
	        if (idsToDelete == null || idsToDelete.size() <= 0 || !hasSpace(poi))
	            return;
	        completedDeletes = 0;
	        totalDeletes = idsToDelete.size();
	        for (int index = 0; index < idsToDelete.size(); index++) {
	            if (cancelled) {
	                break;
	            }
	            final String formId = idsToDelete.get(index);
	            Request deleteRequest = buildFormDeleteRequest(formId);
	            Log.d(FormSpaceManagement.logTag, deleteRequest.toString());
	            // Start a new HTTP call in background, using the httpClient instance and the DELETE request that was created previously
	            Log.d(FormSpaceManagement.logTag, "Starting to delete online form #" + (index + 1) + " id " + formId + "...\n");
	            httpClient.newCall(deleteRequest).enqueue(new FormDeleteCallback(this, formId, idsToDelete));
	        }
	    }

	    final Request buildTokenRequest() {

	        // Form-encoded client-credentials grant, built from the configured client id and
	        // secret and posted to host + "/oauth/token".
	        RequestBody requestBody = new FormBody.Builder()
	                .add("grant_type", "client_credentials")
	                .add("client_id", getClientId())
	                .add("client_secret", getClientSecret())
	                .build();

	        Request request = new Request.Builder()
	                .url(getHostDomain() + "/oauth/token")
	                .post(requestBody)
	                .addHeader("content-type", "application/x-www-form-urlencoded")
	                .addHeader("cache-control", "no-cache")
	                .build();
	        return request;
	    }

	    final Request buildSpaceRequest() {
	        // Posts the space title to the spaces endpoint. The authorization header is
	        // token_type, a space, and access_token, for example "Bearer abc"; if fetching the
	        // token failed, both parts are empty.
	        RequestBody requestBody = new FormBody.Builder()
	                .add(titleKey, spaceTitle)
	                .build();

	        Request request = new Request.Builder()
	                .url(getHostDomain() + "/api/c" + "/spaces")
	                .post(requestBody)
	                .addHeader("authorization", getTokenType() + " " + getAccessToken())
	                .addHeader("accept", "application/json")
	                .addHeader("content-type", formUrlEncodedMimeKey)
	                .addHeader("cache-control", "no-cache")
	                .build();
	        return request;
	    }

	    private String getAccessToken() {
	        // Fetches the token once per service instance and returns "" when it is missing or has
	        // no access_token.
	        String accessToken = "";
	        if (tokenResponse == null) {
	            fetchToken();
	        }
	        if (tokenResponse != null) {
	            try {
	                accessToken = tokenResponse.getString(accessTokenKey);
	            } catch (JSONException e) {
	                e.printStackTrace();
	            }
	        }
	        return accessToken;
	    }

	    private String getTokenType() {
	        // Works like getAccessToken, returning "" when the response or its token_type is
	        // missing.
	        String tokenType = "";
	        if (tokenResponse == null) {
	            fetchToken();
	        }
	        if (tokenResponse != null) {
	            try {
	                tokenType = tokenResponse.getString(tokenTypeKey);
	            } catch (JSONException e) {
	                e.printStackTrace();
	            }
	        }
	        return tokenType;
	    }

	    private JSONObject fetchToken() {
	        // The task runs on its own thread and join blocks the caller until it ends. An
	        // interrupt is printed, and the field is returned as it stands.
	        Thread t = new Thread(new FetchTokenTask(this));
	        t.start();
	        try {
	            t.join();
	        } catch (InterruptedException e) {
	            e.printStackTrace();
	        }
	        return tokenResponse;
	    }

	    private void createSpace() {
	        // The entry's "result.id" is read only to confirm the response has that shape; any
	        // error is logged and nothing is returned.
	        JSONObject spaceEntry = loadSpace();
	        if (spaceEntry != null) {
	            try {
	                JSONObject result = spaceEntry.getJSONObject(resultKey);
	                String id = result.getString(idKey);
	            } catch (Exception e) {
	                Log.e(FormSpaceManagement.logTag, "Error creating new space", e);
	            }
	        }
	    }

	    private JSONObject loadSpace() {
	        Thread t = new Thread(new FetchSpaceTask(this));
	        t.start();
	        try {
	            t.join();
	        } catch (InterruptedException e) {
	            e.printStackTrace();
	        }
	        // The task's outcome is read from the cache under this.spaceTitle, so it is only seen
	        // here if it was stored under that exact title.
	        return FormSpaceManagement.loadCachedSpace(this.spaceTitle, poi);
	    }

	    private String getSpaceId() {
	        // Returns null when no entry is cached or the entry has no result id. The request
	        // builders put the returned value into their URLs as given.
	        JSONObject spaceEntry = FormSpaceManagement.loadCachedSpace(this.spaceTitle, poi);
	        String id = null;
	        if (spaceEntry != null) {
	            try {
	                JSONObject result = spaceEntry.getJSONObject(resultKey);
	                id = result.getString(idKey);
	            } catch (JSONException e) {
	                e.printStackTrace();
	            }
	        }
	        return id;
	    }

	    private static boolean hasSpace(ObjectOfInterest poi) {
	        // Looks up by buildSpaceTitle(poi), while getSpaceId and loadSpace use the title
	        // passed in the intent. Both resolve to the same entry when the activity sends
	        // buildSpaceTitle(interest), as it does.
	        String spaceTitle = FormSpaceManagement.buildSpaceTitle(poi);
	        return FormSpaceManagement.loadCachedSpace(spaceTitle, poi) != null;
	    }

	    private Request buildFormUploadRequest(PoiForm form) {

	        // Multipart form with the form's metadata fields and its XML file, sent as a
	        // text/plain part named "xmlContent", posted to the space's "/form" endpoint.
	        RequestBody requestBody = new MultipartBody.Builder()
	                .setType(MultipartBody.FORM)
	                .addFormDataPart("instanceLabel", form.getTitle())
	                .addFormDataPart("databaseId", DatabaseManager.getCurrentDbUuid((File) null))
	                .addFormDataPart("poiId", poi.getPoi().getId().toString())
	                .addFormDataPart("formUniqueName", form.getCategory())
	                .addFormDataPart("formInstanceId", form.getFormId())
	                .addFormDataPart("modified", form.getOwner())
	                .addPart(
	                        Headers.of("Content-Disposition", "form-data; name=\"xmlContent\""),
	                        RequestBody.create(textPlainMediaType, form.getXmlFile()))
	                .build();

	        Request request = new Request.Builder()
	                .url(getHostDomain() + "/api/c" + "/spaces/" + getSpaceId() + "/form")
	                .post(requestBody)
	                .addHeader("authorization", getTokenType() + " " + getAccessToken())
	                .addHeader("accept", "application/json")
	                .addHeader("content-type", multipartMimeKey)
	                .addHeader("cache-control", "no-cache")
	                .build();
	        return request;
	    }

	    private Request buildFormDeleteRequest(String formId) {

	        // DELETE on the space's "/form/" path followed by the form instance id.
	        Request request = new Request.Builder()
	                .url(getHostDomain() + "/api/c" + "/spaces/" + getSpaceId() + "/form/" + formId)
	                .delete()
	                .addHeader("authorization", getTokenType() + " " + getAccessToken())
	                .addHeader("accept", "application/json")
	                .addHeader("content-type", multipartMimeKey)
	                .addHeader("cache-control", "no-cache")
	                .build();
	        return request;
	    }

	    final Request buildBinaryUploadRequest(PoiForm form, PoiFormField field) {
	        Request request = null;
	        final BinaryField binaryField = field.getBinaryField();
	        File binaryFile = PoiFormField.getBinaryFile(field.getBinaryField(), form.getStorageDir());
	        // Returns null when the field's binary file is not in the form's storage directory, so
	        // callers have to check for null before enqueueing.
	        if (binaryFile.exists()) {
	            RequestBody requestBody = new MultipartBody.Builder()
	                    .setType(MultipartBody.FORM)
	                    .addFormDataPart("formInstanceId", form.getFormId())
	                    .addFormDataPart("instanceId", binaryField.getUniqueName())
	                    .addFormDataPart("modified", field.getDateText())
	                    .addFormDataPart("binary", binaryFile.getName(), RequestBody.create(MediaType.parse(binaryField.getMimeType().toString()), binaryFile))
	                    .build();

	            request = new Request.Builder()
	                    .url(getHostDomain() + "/api/c" + "/spaces/" + getSpaceId() + "/binary")
	                    .post(requestBody)
	                    .addHeader("authorization", getTokenType() + " " + getAccessToken())
	                    .addHeader("accept", "application/json")
	                    .addHeader("content-type", multipartMimeKey)
	                    .addHeader("cache-control", "no-cache")
	                    .build();
	        }
	        return request;
	    }

	    /**
	     * title and summary of a form entry for the progress display
	     *
	     * @param form The form in question
	     * @return title, followed by the summary if there is one.
	     */
	    @NonNull
	    private String describeForm(PoiForm form) {
	        // For example, the title "Oak" with the summary "12 m" gives "Oak - 12 m"; with no
	        // summary it gives just "Oak".
	        String summary = form.getValueSummary();
	        return form.getTitle() + (summary != null ? " - " + summary : "");
	    }

	    final void sendProgress(String headline, String msg, boolean success) {
	        // These bundle keys match the ones ProgressReceiver reads, and progressCode makes the
	        // activity show a progress dialog.
	        Bundle bundle = new Bundle();
	        bundle.putString("progress_headline_key", headline);
	        bundle.putString("progress_msg_key", msg);
	        bundle.putBoolean("progress_overall_success_key", success);
	        progressReceiver.send(ProgressReceiver.progressCode, bundle);
	    }

	    private void sendOverallProgress(boolean success) {
	        // Only the success flag is sent, so the receiver reads null for the headline and the
	        // message.
	        Bundle bundle = new Bundle();
	        bundle.putBoolean("progress_overall_success_key", success);
	        progressReceiver.send(ProgressReceiver.finishedCode, bundle);
	    }

	    public SpaceSyncBackgroundService() {
	        // The system creates an IntentService through its no-argument constructor, and the
	        // name passed on is used for the worker thread.
	        this("SpaceSycnService");
	    }

	    public SpaceSyncBackgroundService(String name) {
	        super(name);
	    }
	}

	/**
	 * Sent to the service as a Parcelable extra, so the service's progress and finish reports come
	 * back to the activity through the Handler given here.
	 */
	static class ProgressReceiver extends ResultReceiver {
	    private static final String progressMsgKey = "progress_msg_key";
	    private static final String headlineKey = "progress_headline_key";
	    private static final String overallSuccessKey = "progress_overall_success_key";
	    static final int progressCode;
	    static final int finishedCode;
	    private FormSpaceManagement activity;

	    static {
	        progressCode = AppHelper.nextId();
	        // nextId hands out a new id on each call, so the two codes differ.
	        finishedCode = AppHelper.nextId();
	    }

	    public ProgressReceiver(Handler handler, FormSpaceManagement activity) {
	        super(handler);
	        this.activity = null;
	        this.activity = activity;
	    }

	    @Override
	    protected void onReceiveResult(int resultCode, Bundle resultData) {
	        String headline = resultData.getString("progress_headline_key");
	        String message = resultData.getString("progress_msg_key");
	        // getBoolean returns false when the key is missing.
	        boolean overallSuccess = resultData.getBoolean("progress_overall_success_key");
	        // A progress code shows a dialog without buttons but with a cancel option. The finish
	        // code hands over to showSyncDialog, which builds the final message. Any other code is
	        // ignored.
	        if (resultCode == progressCode) {
	            activity.showProgressDialog(headline, message, false, true, overallSuccess);
	        } else if (resultCode == finishedCode) {
	            activity.showSyncDialog(overallSuccess);
	        }

	    }
	}
}
