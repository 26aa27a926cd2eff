/*
 * Waits until the database manager has started, then sets the shared default point-of-interest
 * width to 100 dp in pixels and makes the height equal, giving a square.
 */
package com.beltavio.android.lbs.poi;

import com.beltavio.android.backend.backendAccess.DatabaseManager;
import com.beltavio.android.backend.utils.AppHelper;

class SyncThread implements Runnable {

    final ObjectOfInterest objectOfInterest;

    SyncThread(ObjectOfInterest objectOfInterest) {
        this.objectOfInterest = objectOfInterest;
    }
    
    @Override
    public void run() {
        DatabaseManager.waitForStartup();

        ObjectOfInterest.defaultWidth = AppHelper.dpToPx(100);
        ObjectOfInterest.defaultHeight = ObjectOfInterest.defaultWidth;
    }
}
