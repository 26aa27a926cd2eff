package com.beltavio.android.lbs.activities;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import at.ixdavan.bauinf.db.poi.PoiCategory;
import at.ixdavan.bauinf.utils.ConfigRegistry;

import com.beltavio.android.backend.backendAccess.DatabaseManager;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.lbs.ResourceIds;
import com.beltavio.android.lbs.poi.ObjectOfInterest;
import com.beltavio.android.lbs.poi.PoiForm;
import com.beltavio.android.lbs.poi.PoiFormField;
import com.beltavio.android.lbs.poi.forms.BinaryField;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Perform the actual space form upload in the background, OAuth authenticate if needed.
 */
public class FormSpaceManagement$SpaceSyncBackgroundService extends IntentService {


    private static final String formUrlEncodedMimeKey = "application/x-www-form-urlencoded";
    private static final String multipartMimeKey = "multipart/form-data";
    private static final String textPlainMimeKey = "text/plain";
    private static final String jpegMimeKey = "image/jpeg";
    private static final String octetStreamMimeKey = "application/octet-stream";

    public static final String progressReceiverKey = "progress_receiver";
    public static final String spaceTitleKey = "space_title";
    public static final String poiCategoryIdKey = "poi_category_id_to_modify";
    public static final String uploadFormIdsKey = "poi_form_instances_ids_to_upload";
    public static final String deleteOnlineFormIdsKey = "poi_form_instances_ids_to_delete_online";
    private static final String missingBinariesKey = "missing_binaries";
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
     * Cached for the process lifetime after the first non-null read; a null config value is read
     * again on every call.
     */
    private static String cachedHostDomain = null;
    private static String cachedClientId = null;
    private static String cachedClientSecret = null;

    /**
     * Static and volatile so cancel can be called from another thread and seen by the loops here;
     * it is reset at the start of each intent.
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
    Map<Call, PoiForm> pendingCalls = new HashMap<>();
    private int completedUploads = 0;
    int totalUploads = 0;
    int completedDeletes = 0;
    int totalDeletes = 0;
    String spaceTitle = "";

    /**
     * Static bridges let the callback closures call private members of this service.
     */
    static String access$3300(FormSpaceManagement$SpaceSyncBackgroundService service, PoiForm form) {
        return service.describeForm(form);
    }

    static void access$4300(FormSpaceManagement$SpaceSyncBackgroundService service, List<PoiForm> forms) {
        service.uploadForms(forms);
    }

    static void access$4500(FormSpaceManagement$SpaceSyncBackgroundService service, boolean success) {
        service.sendOverallProgress(success);
    }

    /**
     * The returned base has paths such as /oauth/token and /api/c/spaces appended to it.
     */
    public static String getHostDomain() {
        if (cachedHostDomain == null) {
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
            poi = ObjectOfInterest.fromCategory(PoiCategory.findById(poiCategoryId));
        }
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        cancelled = false;

        // The receiver is required: sendProgress and sendOverallProgress call it without a null
        // check.
        progressReceiver = intent.getParcelableExtra(progressReceiverKey);
        // Ids of zero or below, including the -1 default, leave poi unchanged; poi is then used
        // without a null check in getForms.
        int poiCategoryId = intent.getIntExtra(poiCategoryIdKey, -1);
        selectPoiCategory(poiCategoryId > 0 ? poiCategoryId : null);

		/*
         * Upload step
		 */
        uploadRound = 0;
        formsToUpload.clear();
        pendingCalls.clear();
        idsToDelete.clear();

        List<String> poiFormInstancesIdsToUpload = intent.getStringArrayListExtra(uploadFormIdsKey);
        // This replaces the list cleared above with the intent's list, which may be null;
        // deleteOnlineForms accepts null.
        idsToDelete = intent.getStringArrayListExtra(deleteOnlineFormIdsKey);
        List<PoiForm> allForms = poi.getForms(true);
        for (PoiForm form : allForms) {
            // Only forms whose id is in the intent's upload list are kept; with no list, nothing
            // is uploaded.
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

        // Deletes are enqueued before uploads, but both run asynchronously on the same client, so
        // their completion order is not fixed.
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
        uploadRound++;
        // Success is cleared before the airplane-mode check so the no-connection progress message
        // reports failure; it is set back to true only once a connection may exist.
        overallSuccess = false; // check again on finish
        if (AppHelper.isAirplaneModeOn(this)) {
            sendProgress(AppHelper.getStringRes(ResourceIds.error_sending), AppHelper.getStringRes(ResourceIds.no_connection), overallSuccess);
            return;
        }
        overallSuccess = true;
        // Round counter stops re-upload recursion: a callback that calls uploadForms again runs at
        // most round 2; on round 3 it only reports the overall result, so at most two passes ever
        // send requests.
        if (poiFormsToUpload == null || uploadRound > 2) {
            sendOverallProgress(overallSuccess);
            return;
        }

        final String title = AppHelper.getStringRes(ResourceIds.currently_sending);
        sendProgress(title, AppHelper.getStringRes(ResourceIds.connecting), overallSuccess);
        // A space is created only when none is cached for this poi; the second check below catches
        // a failed creation and aborts the round with an error.
        if (!hasSpace(poi)) {
            createSpace();
        }
        if (!hasSpace(poi)) {
            // error creating space entry
            overallSuccess &= false;
            sendProgress(AppHelper.getStringRes(ResourceIds.error_sending), "", overallSuccess);
            return;
        }

        completedUploads = 0;
        totalUploads = poiFormsToUpload.size();
        // Calls are only enqueued here, not awaited, so this method returns before any upload
        // finishes; results arrive on OkHttp worker threads through the closure.
        for (int index = 0; index < poiFormsToUpload.size(); index++) {
            // Cancellation is checked only between enqueues; calls already enqueued keep running
            // and still reach their callbacks.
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
            // The call is recorded before enqueue so a callback that runs at once can already find
            // its form in pendingCalls.
            pendingCalls.put(uploadCall, form);
            uploadCall.enqueue(new FormSpaceManagementSpaceSyncBackgroundServiceClosure(this, form, title, poiFormsToUpload));
        }
        // The closures report completion per call, so with an empty list no callback ever fires;
        // this branch sends the finished code directly so the receiver is not left waiting.
        if (poiFormsToUpload.size() == 0) { // no form to upload
            sendOverallProgress(overallSuccess);
        }
    }

    /**
     * Delete all selected forms online, but in parallel
     */
    private void deleteOnlineForms(List<String> idsToDelete) {
        // Nothing is deleted when no space is cached, because the delete URL needs the space id.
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
            httpClient.newCall(deleteRequest).enqueue(new FormSpaceManagementSpaceSyncBackgroundServiceClosure2(this, formId, idsToDelete));
        }
    }

    final Request buildTokenRequest() {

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

    /**
     * Fetches the token on first use only; if the fetch or parse fails, an empty string is
     * returned, giving an authorization header with no access token.
     */
    private String getAccessToken() {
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

    /**
     * Same lazy fetch as getAccessToken; the two share tokenResponse, so at most one fetch happens
     * while it stays non-null.
     */
    private String getTokenType() {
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
        // The token request runs on a separate thread that is joined at once, so the caller blocks
        // until tokenResponse is set or the thread ends; on interrupt the wait ends early and
        // tokenResponse may still be null.
        Thread t = new Thread(new FormSpaceManagementSpaceSyncBackgroundServiceClosure3(this));
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return tokenResponse;
    }

    /**
     * The parsed id is not stored; creation only matters through the cache that hasSpace and
     * getSpaceId read.
     */
    private void createSpace() {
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
        // Blocks on the worker thread, then reads the space back from the cache, so a failed
        // creation shows up as a null return rather than an exception.
        Thread t = new Thread(new FormSpaceManagementSpaceSyncBackgroundServiceClosure4(this));
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return FormSpaceManagement.loadCachedSpace(this.spaceTitle, poi);
    }

    /**
     * Returns null when no space is cached or its JSON has no result id; request URLs built from
     * it then contain the text null.
     */
    private String getSpaceId() {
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

    /**
     * Uses the title built from the poi, not the spaceTitle passed in the intent, so it checks the
     * cache entry under that derived title.
     */
    private static boolean hasSpace(ObjectOfInterest poi) {
        String spaceTitle = FormSpaceManagement.buildSpaceTitle(poi);
        return FormSpaceManagement.loadCachedSpace(spaceTitle, poi) != null;
    }

    private Request buildFormUploadRequest(PoiForm form) {

        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("instanceLabel", form.getTitle())
                .addFormDataPart("databaseId", DatabaseManager.getCurrentDbUuid((File) null))
                .addFormDataPart("poiId", poi.getPoiEntry().getId().toString())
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

    /**
     * Returns null when the binary file is missing on disk; callers must skip such fields instead
     * of enqueuing the request.
     */
    final Request buildBinaryUploadRequest(PoiForm form, PoiFormField field) {
        Request request = null;
        final BinaryField binaryField = field.getBinaryField();
        File binaryFile = PoiFormField.getBinaryFile(field.getBinaryField(), form.getStorageDir());
        if (binaryFile.exists()) {
            RequestBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("formInstanceId", form.getFormId())
                    .addFormDataPart("instanceId", binaryField.getInstanceId())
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
        String summary = form.getValueSummary();
        // Example: title Door and summary open give Door - open; a null summary gives just Door.
        return form.getTitle() + (summary != null ? " - " + summary : "");
    }

    final void sendProgress(String headline, String msg, boolean success) {
        Bundle bundle = new Bundle();
        bundle.putString("progress_headline_key", headline);
        bundle.putString("progress_msg_key", msg);
        bundle.putBoolean("progress_overall_success_key", success);
        progressReceiver.send(FormSpaceManagement$ProgressReceiver.progressCode, bundle);
    }

    private void sendOverallProgress(boolean success) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("progress_overall_success_key", success);
        progressReceiver.send(FormSpaceManagement$ProgressReceiver.finishedCode, bundle);
    }

    public FormSpaceManagement$SpaceSyncBackgroundService() {
        // The name only labels the IntentService worker thread.
        this("SpaceSycnService");
    }

    public FormSpaceManagement$SpaceSyncBackgroundService(String name) {
        super(name);
    }
}
