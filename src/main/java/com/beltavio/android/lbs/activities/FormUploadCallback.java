/*
 * Handles the server reply to one form upload made by the sync service and tracks the round of
 * uploads it belongs to. Each reply is folded into the service's shared overallSuccess flag. A
 * failed call is removed from pendingCalls, so only fully successful forms get their sync time
 * written. When the reply lists missing binaries, a BinaryUploadTask posts them on a separate
 * thread that the callback waits for. Every path ends in uploadDone, which counts down
 * totalUploads and at zero either retries the whole form list or reports the final result.
 */
package com.beltavio.android.lbs.activities;

import android.util.Log;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.lbs.ResourceIds;
import com.beltavio.android.lbs.poi.PoiForm;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Handler for server response after form upload
 */
class FormUploadCallback implements Callback {
	
	/**
	 * The form's id, used as the progress title while its missing binaries are posted.
	 */
	final String formId;
	/**
	 * The full list of forms in this round; handed back to uploadForms when the round is retried.
	 */
	final List forms;
	/**
	 * The form this call uploads; used for the progress text shown on failure.
	 */
	final PoiForm form;
	final FormSpaceManagement.SpaceSyncBackgroundService service;
	
	/**
	 * One instance per form upload call; it shares the service's counters, so each upload must be
	 * counted in totalUploads before its call is enqueued.
	 */
	FormUploadCallback(final FormSpaceManagement.SpaceSyncBackgroundService service, final PoiForm form, final String formId, final List forms){
		this.service = service;
		this.form  =  form;
		this.formId = formId;
		this.forms = forms;
	}
	
	/*
	 * Failed response
	 */
	@Override
	public void onFailure( final Call call, final IOException e ) {
		// Error
		// Any failure clears overallSuccess for the whole round; it is never set back to true
		// here.
		service.overallSuccess &= false;
		// Dropping the call from pendingCalls means this form is not marked as synced.
		service.pendingCalls.remove(call);
		
		// Inform the UI
        service.sendProgress(AppHelper.getStringRes( ResourceIds.error_sending ),
		AppHelper.getStringRes( ResourceIds.sending_file ) +
        " " + FormSpaceManagement.SpaceSyncBackgroundService.describeForm(service, form),
		service.overallSuccess);
		
		Log.e(FormSpaceManagement.logTag, "Error Uploading!", e);
		uploadDone();
	}
	
	/*
	 * Response received
	 */
	@Override
	public void onResponse( final Call call, final Response response ) throws IOException {
		
		// The body can be read only once, so the string is kept and used for both logging and
		// parsing.
		String respString = response.body().string();
		AppHelper.logLong(FormSpaceManagement.logTag, respString);
		boolean success = response.isSuccessful();
		// Set overall result
		service.overallSuccess &= success;
		try {
			// An HTTP error status skips JSON parsing entirely; the call is dropped and the round
			// is still counted down below.
			if(!success){
				service.pendingCalls.remove(call);                    				
			}
			else {
				// Parse JSON
				JSONObject respJson = new JSONObject(respString);
				// The server sends "success" as a string, so it is compared case-insensitively
				// with "true" rather than read as a boolean.
				String s = respJson.getString("success");
				// Any value other than "true" in some letter case, for example "1", counts as a
				// failure.
				success = s != null && s.toLowerCase().equals("true");
				// Set overall result
		          service.overallSuccess &= success;
	            if(!success){
	                service.pendingCalls.remove(call);                    				
	                    }

                // Check for missing binaries
                JSONObject result = respJson.getJSONObject("result");
                // getJSONObject and getJSONArray throw when "result" or "missing_binaries" is
                // absent, which sends even a successful upload to the catch branch.
                JSONArray missings = result.getJSONArray("missing_binaries");
                // Number of binaries the server still lacks; at zero no extra thread is started.
                int count = missings.length();
				// The upload thread is joined, so this callback returns only after every missing
				// binary has been posted or skipped, and totalUploads is not decremented before
				// then.
				if (count > 0) {
	                // Build a pending thread for completing missing pieces
                    Runnable binaryUploadTask =  new BinaryUploadTask(FormUploadCallback.this,  response, count,  call, missings);
	                Thread t = new Thread(binaryUploadTask);
                    // Start the thread and wait for it to complete
                    t.start();
					// Wait for async
					try {
						// If the wait is interrupted, the method carries on to the sync time and
						// uploadDone anyway.
						t.join();
                    } catch (InterruptedException e) {
                        AppHelper.logLong(FormSpaceManagement.logTag, e.toString());
                    }
                }
            }
	
	          // Check if all are ready
                
			// Update Timestamp for successful POST to indicate that it is synced
			PoiForm p = service.pendingCalls.get(call);
			// Only calls still in pendingCalls get a sync time; any failure above removes the
			// call, so a partly failed form is not marked as synced.
			if(p != null)
	              p.writeSyncTime();
				
			// Inform the UI in case overall completed
	          uploadDone();
			// JSON parsing exception
            } catch (JSONException e) {
                // A malformed body counts as a failed upload, so the round still reaches zero.
                AppHelper.logLong(FormSpaceManagement.logTag, e.toString());
                service.overallSuccess &= false;
                service.pendingCalls.remove(call);
                uploadDone();
            }
	}
	
	/*
	 * Counts one finished upload and, once all are done, retries or completes the round
	 */
	private void uploadDone() {
		final boolean done;
		// The decrement and the zero test happen together under the service lock, so when
		// callbacks of one round run on several threads, only one of them sees zero.
		synchronized (service) {
			done = --service.totalUploads == 0;
		}
		if (done) {
			// A failed round is retried only while uploadRound is below 2; after that the
			// result is reported as it stands.
			if(!service.overallSuccess && 2 > service.uploadRound) {
				service.sendProgress(
					AppHelper.getStringRes(ResourceIds.error_sending ),
					AppHelper.getStringRes(ResourceIds.retrying ),
					service.overallSuccess);
				// Retries stop only when uploadRound reaches 2, and this method never changes
				// uploadRound itself. The whole forms list, not just the failed forms, is passed
				// on.
				FormSpaceManagement.SpaceSyncBackgroundService.uploadForms(service, forms);
			}
			else {
				// Reports the final outcome once, from the callback that brought the count to
				// zero.
				FormSpaceManagement.SpaceSyncBackgroundService.sendOverallProgress(service, service.overallSuccess);
			}
		}
	}
	
}
