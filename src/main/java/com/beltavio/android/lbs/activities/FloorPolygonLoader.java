/*
 * Walks the activity's floorLois, reads each PlacedPoi's polygon and then passes the POI's
 * interest ID to activity.currentPoi.notifyLoaded. Null entries are skipped, and any exception
 * ends the walk with a logged error.
 */
package com.beltavio.android.lbs.activities;

import android.util.Log;

import com.beltavio.android.lbs.poi.PlacedPoi;

import java.util.ArrayList;

class FloorPolygonLoader
		implements Runnable {
	final LbsActivity activity;

	FloorPolygonLoader(LbsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// Locks on this closure instance, so it only serialises repeated runs of this same object.
		synchronized (this) {
			// iterates over a copy of the floor POI list
			try {
				if (activity.floorLois != null) {
					// Iterates over a copy so that changes to the activity's list during the loop
					// cannot throw ConcurrentModificationException.
					for (PlacedPoi placedPoi : new ArrayList<PlacedPoi>(activity.floorLois)) {
						if (placedPoi != null) {
							// Touches the polygon, presumably so it is loaded, before the POI is
							// reported as loaded.
							placedPoi.getPolygon();
							// currentPoi is read for each entry, so if the activity replaces it
							// mid-loop, the later POIs are reported to the new one.
							activity.currentPoi.notifyLoaded(placedPoi.getInterest().getId());
						}
					}
				}

			} catch (Exception e) {
				Log.e(LbsActivity.TAG, "Exception in asyncPolygonLoader...",e);
			}
		}
	}
}
