/*
 * Stand-in for Flurry analytics' FlurryAgent: not served on Maven Central; analytics are not
 * rebuilt. init opens a local session; events are written to the Android log;
 * nothing is sent anywhere.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";
    private static String versionName;
    private static boolean logEvents;
    private static boolean logEnabled;
    private static int logLevel = Log.WARN;
    private static String apiKey;

    private FlurryAgent() {
    }

    public static synchronized void setVersionName(String name) { versionName = name; }
    public static synchronized void setLogEvents(boolean enabled) { logEvents = enabled; }
    public static synchronized void setLogEnabled(boolean enabled) { logEnabled = enabled; }
    public static synchronized void setLogLevel(int level) { logLevel = level; }

    /** Opens the local session (an empty app id is only warned about). */
    public static synchronized void init(Context context, String key) {
        if (key == null || key.trim().length() == 0) {
            log(Log.WARN, "init: empty app id");
        }
        apiKey = key == null ? "" : key;
        log(Log.INFO, "session started for " + key + " (version " + versionName + ")");
    }

    public static synchronized boolean isSessionActive() {
        return apiKey != null;
    }

    public static synchronized void logEvent(String eventName, Map<String, String> parameters) {
        if (!isSessionActive() || eventName == null) {
            return;
        }
        // logEvents starts false, so events are dropped until setLogEvents(true); the real agent
        // records events by default and sends them to Flurry rather than to the log.
        if (!logEvents) {
            return;
        }
        log(Log.DEBUG, "event " + eventName + " " + (parameters == null ? "{}" : new HashMap<String, String>(parameters)));
    }

    public static synchronized void endTimedEvent(String eventName) {
        if (isSessionActive()) {
            log(Log.DEBUG, "timed event ended " + eventName);
        }
    }

    private static void log(int level, String msg) {
        if (logEnabled && level >= logLevel) {
            Log.println(level, TAG, msg);
        }
    }
}
