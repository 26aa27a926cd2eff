/*
 * Runnable that executes the service's token request once, synchronously, and logs the raw reply.
 * It stores the reply, parsed as a JSON object, in service.tokenResponse for the service to read
 * afterwards.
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
 * Task to fetch the token
 */
class FetchTokenTask implements Runnable {

	final FormSpaceManagement.SpaceSyncBackgroundService service;

	FetchTokenTask(final FormSpaceManagement.SpaceSyncBackgroundService service) {
		this.service = service;
	}

	@Override
	public void run() {
		// Runs the request on the calling thread, so it must not be run on the main thread.
		Request tokenRequest = service.buildTokenRequest();
		// Log
		Log.d(FormSpaceManagement.logTag, tokenRequest.toString());

        try {
	        Response r = service.httpClient.newCall(tokenRequest).execute();
			// body().string() reads the whole reply into memory and closes the body.
			String respString = r.body().string();
            AppHelper.logLong(FormSpaceManagement.logTag, respString);
			// Unlike FetchSpaceTask, the HTTP status is not checked here. Any body that parses as
			// a JSON object, an error reply included, replaces tokenResponse.
			JSONObject respJson = new JSONObject(respString);
			// tokenResponse is set only on a parsed reply; after an IO or JSON failure it keeps
			// its old value.
			service.tokenResponse = respJson;
        } catch (IOException e) {
            AppHelper.logLong(FormSpaceManagement.logTag, e.toString());
        } catch (JSONException e) {
            AppHelper.logLong(FormSpaceManagement.logTag, e.toString());
        }
    }
}
