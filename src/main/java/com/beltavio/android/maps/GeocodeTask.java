/*
 * Runs one Geocoder lookup away from the caller's thread. execute() starts a thread, named after
 * the class, that runs run(), which adds any matches to the caller's list. Then, holding the
 * task's monitor, run() sets done and calls notifyAll. A caller waits inside synchronized on the
 * task and loops on isDone(), and the shared monitor makes the list contents visible once done is
 * seen.
 */
package com.beltavio.android.maps;

import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import com.beltavio.android.backend.utils.AppHelper;

import java.io.IOException;
import java.util.List;

/**
 * Looks up the addresses of a place name with the Geocoder on a thread of its own and adds them to
 * the given list. When the lookup has ended, isDone() turns true and waiters on this task are
 * notified.
 */
public class GeocodeTask implements Runnable {

	private static final String TAG = GeocodeTask.class.getSimpleName();
	private static final int MAX_RESULTS = 5;

	private final String locationName;
	private final List<Address> result;
	/**
	 * Guarded by the task's monitor and set once, whether the lookup succeeded or not.
	 */
	private boolean done = false;

	public GeocodeTask(String locationName, List<Address> result) {
		this.locationName = locationName;
		this.result = result;
	}

	/**
	 * Starts the lookup on a new thread.
	 */
	public void execute() {
		new Thread(this, TAG).start();
	}

	@Override
	public void run() {
		List<Address> found = null;
		try {
			found = new Geocoder(AppHelper.getContext()).getFromLocationName(locationName, MAX_RESULTS);
		} catch (IOException e) {
			Log.e(TAG, "Geocoding of '" + locationName + "' failed", e);
		} catch (RuntimeException e) {
			Log.e(TAG, "Geocoding of '" + locationName + "' failed", e);
		}
		synchronized (this) {
			if (found != null) {
				result.addAll(found);
			}
			done = true;
			notifyAll();
		}
	}

	public synchronized boolean isDone() {
		return done;
	}
}
