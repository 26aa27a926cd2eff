/*
 * Runnable that executes the space request built by the service once, synchronously, and logs the
 * raw reply. On a successful status, it parses the reply as JSON and passes it with the service's
 * spaceTitle and poi to FormSpaceManagement.saveSpaceData. Unsuccessful statuses return without
 * saving.
 */
package com.beltavio.android.lbs.activities;

import android.util.Log;

import com.beltavio.android.backend.utils.AppHelper;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Task to fetch the space
 */
class FetchSpaceTask implements Runnable {
	final FormSpaceManagement.SpaceSyncBackgroundService service;

	FetchSpaceTask(FormSpaceManagement.SpaceSyncBackgroundService service) {
		this.service = service;
    }

	@Override
	public void run() {
		// Blocking request, so this task has to run off the main thread.
		Request get = service.buildSpaceRequest();
		// Log
		Log.d(FormSpaceManagement.logTag, get.toString());

        try {
			Response r;
			r = service.httpClient.newCall(get).execute();
			// The body is read into a string before the status check, which also closes it, so
			// error replies still reach the log.
			String respString = r.body().string();
            AppHelper.logLong(FormSpaceManagement.logTag, respString);
			if (!r.isSuccessful()) {
				return;
			}
			JSONObject respJson = new JSONObject(respString);
			// Process the space data
			FormSpaceManagement.saveSpaceData(service.spaceTitle, respJson, service.poi);
        } catch (IOException e) {
            AppHelper.logLong(FormSpaceManagement.logTag, e.toString());
        } catch (JSONException e) {
            AppHelper.logLong(FormSpaceManagement.logTag, e.toString());
        }
    }
}
