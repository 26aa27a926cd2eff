/*
 * Handles the server reply to one online form delete request made by the sync service. Each reply
 * or failure counts down the service's shared totalDeletes counter. A reply whose JSON "success"
 * field reads true also raises completedDeletes and removes the form's offline copy through the
 * service's poi. The counter only counts down here, so the service must set it to the number of
 * delete calls before they are enqueued.
 */
package com.beltavio.android.lbs.activities;

import android.util.Log;

import com.beltavio.android.backend.utils.AppHelper;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

//
//Handler for updating after deleting an uploaded form
//Here we don't care if there is any error whatsoever from the server
//

class FormDeleteCallback implements Callback {

	/**
	 * Id of the form this delete was sent for; used in the log lines and for the offline delete.
	 */
	final String formId;
	final List toDelete;
	final FormSpaceManagement.SpaceSyncBackgroundService service;

	/**
	 * toDelete is used only for its size in the summary log.
	 */
	FormDeleteCallback(final FormSpaceManagement.SpaceSyncBackgroundService service, final String formId, final List toDelete){
		this.service = service;
		this.formId = formId;
		this.toDelete = toDelete;
	}

	@Override
	public void onFailure(final Call call, final IOException e) {
		// We don't care if an error occurs here, only count it as done
		service.totalDeletes--;
		// The zero check and summary log of onResponse are not done here, so a round whose last
		// call fails logs no summary.
		Log.d(FormSpaceManagement.logTag, "Error deleting online.", e);

	}

	@Override
	public void onResponse(final Call deleteCall, final Response deleteResponse) throws IOException {
        // The body can be read only once, so it is kept as a string for both logging and parsing.
        String respString = deleteResponse.body().string();
        AppHelper.logLong(FormSpaceManagement.logTag,respString);
        // Parse JSON
        try {
			JSONObject respJson = new JSONObject(respString);
			// A missing "success" key throws JSONException, which is caught below.
			boolean success = respJson.getString("success").toLowerCase().equals("true")? true: false;
			if(success) {
				// Counts only confirmed deletes; the summary compares it with toDelete.size(), for
				// example "Deleted 3 ... from 4".
				service.completedDeletes++;
				Log.d(FormSpaceManagement.logTag, "Successfully deleted online form "+formId);
		          // Also delete offline!
		          service.poi.deleteToBeDeleted(formId);
            } else {
				Log.d(FormSpaceManagement.logTag, "Not successfully deleted online form "+formId);
            }

			// Reached only when the JSON parses, so an unreadable reply leaves totalDeletes above
			// zero.
			service.totalDeletes--;
			if (service.totalDeletes == 0) {
				Log.d(FormSpaceManagement.logTag, "Deleted "+service.completedDeletes+" online forms successfully from "+toDelete.size()+" to be deleted");
            }
        } catch (JSONException e) {
            // A parse error is only logged; neither counter changes.
            AppHelper.logLong(FormSpaceManagement.logTag, e.toString());
        }

    }

}
