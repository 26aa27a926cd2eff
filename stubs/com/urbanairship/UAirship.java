/*
 * Stand-in for Urban Airship's UAirship: not served on Maven Central; push is not rebuilt.
 * takeOff checks the options and makes the shared instance, which hands out a local PushManager
 * and an inbox; no server is contacted. Options without an app key and secret for the chosen
 * mode are refused with an IllegalArgumentException, so no instance is made.
 */
package com.urbanairship;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.urbanairship.push.PushManager;

public class UAirship {

    private static final String TAG = "UAirship";
    private static UAirship sharedAirship;

    private final PushManager pushManager;
    private final Inbox inbox;

    public interface OnReadyCallback {
        void onAirshipReady(UAirship airship);
    }

    private UAirship(Application application) {
        this.pushManager = new PushManager();
        this.inbox = new Inbox(application);
    }

    public static synchronized void takeOff(Application application, AirshipConfigOptions options, OnReadyCallback callback) {
        if (options == null || !options.isValid()) {
            throw new IllegalArgumentException("AirshipConfigOptions: app key and secret are required");
        }
        // A second takeOff replaces the shared instance here, while Urban Airship logs an error
        // and ignores repeated takeOff calls.
        sharedAirship = new UAirship(application);
        Log.i(TAG, "Airship took off (" + (options.inProduction ? "production" : "development") + ")");
        if (callback != null) {
            // The callback runs inside takeOff on the caller's thread, whereas Urban Airship's
            // takeOff finishes on a background thread and calls back afterwards.
            callback.onAirshipReady(sharedAirship);
        }
    }

    /** The instance made by takeOff; throws when takeOff has not succeeded. */
    public static synchronized UAirship shared() {
        if (sharedAirship == null) {
            throw new IllegalStateException("Take off must be called before shared()");
        }
        return sharedAirship;
    }

    public PushManager getPushManager() {
        return pushManager;
    }

    public Inbox getInbox() {
        return inbox;
    }

    /** The message inbox; it holds no messages here and opens the app's own launch screen. */
    public static class Inbox {
        private final Application application;

        Inbox(Application application) {
            this.application = application;
        }

        public void startInboxActivity() {
            Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                application.startActivity(intent);
            }
        }
    }
}
