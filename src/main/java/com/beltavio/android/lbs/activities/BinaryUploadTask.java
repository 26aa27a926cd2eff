/*
 * Uploads, one after another, the binary files whose ids the server reported as missing, then
 * blocks until every id is accounted for. The run method maps the callback form's binary fields by
 * unique name. For each id it builds a request through the callback's service, executes it
 * synchronously and folds the JSON success flag into the service's overallSuccess. A failure or a
 * cancel also removes the originating call from pendingCalls. A pending counter, guarded by the
 * response object's monitor, drops once for every id, posted or skipped, and the final wait
 * returns once it is zero or below.
 */
package com.beltavio.android.lbs.activities;

import android.util.Log;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.lbs.ResourceIds;
import com.beltavio.android.lbs.poi.PoiFormField;
import com.beltavio.android.lbs.poi.forms.FormField;
import com.beltavio.android.lbs.poi.forms.Fields;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Task to upload binary files
 */
class BinaryUploadTask implements Runnable {

	final int count;
	/**
	 * Besides being stored, this object's monitor guards pendingCount and is the object that is
	 * waited on and notified.
	 */
	final Response response;
	final Call call;
    final JSONArray missingBinaries;
    final FormUploadCallback callback;
    /**
     * Counts ids not yet posted or skipped; run sets it to count and cannot return until it falls
     * to zero or below.
     */
    private int pendingCount;

    BinaryUploadTask(FormUploadCallback callback, Response response, int count, Call call, JSONArray missingBinaries){
		this.callback = callback;
		this.response = response;
		this.count = count;
		this.call = call;
        this.missingBinaries = missingBinaries;
		this.pendingCount = 0;
	}

	// Entries that are not posted no longer count as pending
	private void skipPending(int skipped) {
		// Takes the same monitor as the posting and waiting code, so the final wait loop sees the
		// change.
		synchronized (response) {
			pendingCount -= skipped;
		}
	}
	
	@Override
	public void run() {

        List<FormField> fields = callback.form.getBinaryFields();
        // Make hash map for faster retrieval
        Map<String, PoiFormField> binaryFieldMap = new HashMap<String,PoiFormField>();
        // Only BINARY_TYPE fields are mapped, keyed by the unique name that the missing ids are
        // matched against; a duplicate name keeps the last field.
        for(FormField f : fields ){
            if(f.getFieldType() == Fields.FieldTypes.BINARY_TYPE){
                binaryFieldMap.put(f.getUniqueName(), new PoiFormField(f, f.getParent()));
            }
        }
		synchronized (response) {
			// Set before any id is handled so each id removes exactly one; with count 3, one empty
			// id, one id not in the map and one posted file, it goes 3, 2, 1, 0.
			pendingCount = count;
        }
		for (int i = 0; i < count; ++i) {
			// Abort if pause or stop
			if(FormSpaceManagement.SpaceSyncBackgroundService.cancelled) {
				callback.service.overallSuccess &= false;
				callback.service.pendingCalls.remove(call);
				skipPending(count - i);
				break;
            }
			try {
				// getString throws JSONException when i is past the array's end; the outer catch
				// then counts the id as skipped.
				String missingId = missingBinaries.getString(i);
				if (missingId == null || missingId.isEmpty()) {
					skipPending(1);
					continue;
				}
				// Find the field that points to this binary id
				PoiFormField binaryField = binaryFieldMap.get(missingId);
				if (binaryField == null) {
					skipPending(1);
					continue;
				}
				Request binaryRequest = callback.service.buildBinaryUploadRequest(callback.form, binaryField );
				if (binaryRequest != null) {
					Log.d(FormSpaceManagement.logTag, binaryRequest.toString());
					// Inform the user
                    callback.service.sendProgress(callback.formId,
							AppHelper.getStringRes(ResourceIds.sending_file),
                            callback.service.overallSuccess);                    
					File f = binaryField.getBinaryField().getFile();
					
					long begin = System.currentTimeMillis() / 1000;
					Log.d(FormSpaceManagement.logTag, "[@"+begin+" sec] Starting binary file post of file: "+f.getAbsolutePath() +" id: "+missingId);
					// Make the call
					try{
						// This local response shadows the field, which still serves as the lock;
						// execute blocks until the server answers or fails.
						Response response = callback.service.httpClient.newCall(binaryRequest)
							.execute();
						// The id counts as done as soon as an answer arrives, before its body is
						// parsed.
						synchronized (this.response) {
							pendingCount--;                                
						}
						long end = System.currentTimeMillis() / 1000;
						Log.d(FormSpaceManagement.logTag, "[@"+end+"sec] On response of binary file post of file: "+f.getAbsolutePath() + " after "+(end-begin)+" sec  id: "+missingId);
						
						String binRespString = response.body().string();
                        AppHelper.logLong(FormSpaceManagement.logTag, binRespString);
						// Check the JSON
						try {
							JSONObject binRespJson = new JSONObject(
									binRespString);
							// A missing success key throws and is handled below as a failure; the
							// comparison ignores case, so "True" also counts.
							String s = binRespJson.getString("success");
							boolean success = s != null && s.toLowerCase().equals("true");

							// The compound AND can only turn the shared flag off, so one failed
							// file leaves the whole upload failed.
							callback.service.overallSuccess &= success;
							if(!success){
								callback.service.pendingCalls.remove(call);                								
                            }
                            AppHelper.logLong(FormSpaceManagement.logTag,
									"Upload " + (success ? "" : "not ") +
									"successful! Missing binary file "+missingId);
                        } catch (Exception e) {
                            AppHelper.logLong(FormSpaceManagement.logTag, e.toString());
							// Set overall result as error
							callback.service.overallSuccess &= false;
							callback.service.pendingCalls.remove(call);
                            
                            // Inform the user that some were unsuccessful
							callback.service.sendProgress(
                                    AppHelper.getStringRes(ResourceIds.error_sending ),
                                    AppHelper.getStringRes(ResourceIds.sending_file),
									callback.service.overallSuccess);
                        }
						// notify if we are last
						synchronized (this.response) {
							if(pendingCount <= 0)
								this.response.notifyAll();
                        }
                    } catch (IOException e) {
						synchronized (this.response) {
							pendingCount--;
                        }
						long end = System.currentTimeMillis() / 1000;
						Log.d(FormSpaceManagement.logTag, "[@"+end+"sec] On failure response of binary file post of file: "+f.getAbsolutePath() + " after "+(end-begin)+" sec  id: "+missingId);
						// Set overall result as error
						callback.service.overallSuccess &= false;
						callback.service.pendingCalls.remove(call);

						// notify if we are last
						synchronized (this.response) {
							if(pendingCount <= 0)
								this.response.notifyAll();
                        }
                    }
				} else {
					Log.d(FormSpaceManagement.logTag, "Request could not be created for missing binary "+missingId);
					// An id with no request is skipped without changing overallSuccess.
					skipPending(1);
                }
            } catch (JSONException e) {
                AppHelper.logLong(FormSpaceManagement.logTag, e.toString());
				skipPending(1);
			}
		}
		// wait for the binary post to complete
		synchronized (response) {
			// The loop re-checks after each wakeup; an interrupt is only logged and the wait
			// resumes.
			while(pendingCount > 0) {
				try {
					response.wait();
                } catch (InterruptedException e) {
                    AppHelper.logLong(FormSpaceManagement.logTag, e.toString());
                }
            }
        }
    }
}
