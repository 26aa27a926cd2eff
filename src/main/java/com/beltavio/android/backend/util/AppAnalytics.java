/*
 * Sends usage events to FlurryAgent. logEvent posts an event at once when a session is active.
 * Otherwise it starts a daemon thread that waits for DatabaseManager.waitForStartup, configures
 * and initializes the agent with the debug or release app id, and then calls logEvent again. LOCK
 * serializes the session check, that initialization and the ending of timed events; Java monitors
 * are reentrant, so the thread may call logEvent while still holding LOCK. Every posted event has
 * the app label, version name, version code and database file name added as parameters.
 */
package com.beltavio.android.backend.util;

import android.util.Log;

import com.beltavio.android.backend.backendAccess.DatabaseManager;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.resources.ResourceIds;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class AppAnalytics
{
	private static final String EVENT_APP_IN_USE = "BELTAVIO App in use";
	private static final String EVENT_FUNCTIONALITY_USED = "App Functionality used";
	private static final String PARAM_FUNCTIONALITY_NAME = "used_app_functionality_name";
	private static final String PARAM_APP_NAME = "used_app_name";
	private static final String PARAM_APP_VERSION_NAME = "used_app_version_name";
	private static final String PARAM_APP_VERSION_CODE = "used_app_version_code";
	private static final String PARAM_APP_DB = "used_app_db";

	static final String TAG = AppAnalytics.class.getSimpleName();
	static final Object LOCK = new Object();

	private static final Object placeholderLock = null;

	private static void startLoggingThread(final String eventName, final Map<String, String> logEventParams,
			final boolean timed)
	{
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				synchronized (LOCK)
				{
					// If waiting for startup returns false, nothing is initialized and the event
					// is dropped.
					if (DatabaseManager.waitForStartup())
					{
						FlurryAgent.setVersionName(AppHelper.getAppLabel());
						FlurryAgent.setLogEvents(true);
						FlurryAgent.setLogEnabled(true);
						FlurryAgent.setLogLevel(Log.VERBOSE);
						String flurryAppId = AppHelper.getStringRes(AppHelper.isDebuggable()
								? ResourceIds.flurry_app_id_debug
								: ResourceIds.flurry_app_id_release);
						Log.d(TAG, "Flurry initializing for appId " + flurryAppId);
						FlurryAgent.init(AppHelper.getContext(), flurryAppId);

						// A null eventName only initializes the agent.
						if (eventName != null)
						{
							logEvent(eventName, logEventParams, timed);
						}
					}
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	static void logEvent(final String eventName, final Map<String, String> logEventParams, final boolean timed)
	{
		synchronized (LOCK)
		{
			if (!FlurryAgent.isSessionActive())
			{
				startLoggingThread(eventName, logEventParams, timed);
				return;
			}
		}

		// Copies the caller's map so that adding the app parameters never changes it.
		Map<String, String> params;
		if (logEventParams == null)
		{
			params = new HashMap<String, String>();
		}
		else
		{
			params = new HashMap<String, String>(logEventParams);
		}

		params.put(PARAM_APP_NAME, AppHelper.getAppLabel());
		params.put(PARAM_APP_VERSION_NAME, AppHelper.getAppVersionName());
		params.put(PARAM_APP_VERSION_CODE, AppHelper.getAppVersionCode() + "");
		// Concatenating with an empty string turns a null file name into the text null.
		params.put(PARAM_APP_DB, AppHelper.getDbFileName() + "");

		// Builds a log line such as #a=1#b=2# from the parameters; HashMap gives no fixed key
		// order.
		String paramsString = "#";
		for (String key : params.keySet())
		{
			paramsString += key + "=" + params.get(key) + "#";
		}

		Log.d(TAG, "Logging " + (AppHelper.isDebuggable() ? "DEBUG" : "RELEASE") + " app analytics event: " + eventName
				+ " (params " + paramsString + ")");
		FlurryAgent.logEvent(eventName, params);
	}

	private static void endTimedEvent(final String eventName)
	{
		synchronized (LOCK)
		{
			if (FlurryAgent.isSessionActive())
			{
				Log.d(TAG, "End logging " + (AppHelper.isDebuggable() ? "DEBUG" : "RELEASE")
						+ " app analytics timed event: " + eventName);
				FlurryAgent.endTimedEvent(eventName);
			}
			else
			{
				Log.d(TAG, "ERROR End logging " + (AppHelper.isDebuggable() ? "DEBUG" : "RELEASE")
						+ " app analytics timed event: " + eventName + " ** NO ACTIVE SESSION ** ");
			}
		}
	}

	public static void logAppInUse()
	{
		final Map<String, String> params = new HashMap<String, String>();
		// The database file name is appended to the event name, giving one event name per
		// database.
		logEvent(EVENT_APP_IN_USE + " " + AppHelper.getDbFileName(), params, true);
	}

	public static void logFunctionality(final String functionalityName)
	{
		// The cast passes a one-element array holding null, so the event carries Functionality
		// configuration 1 with a null value.
		logFunctionalityWithConfig(functionalityName, (String) null);
	}

	public static void logFunctionalityWithConfig(final String functionalityName,
	                                              final String... configStrings)
	{
		final Map<String, String> params = new HashMap<String, String>();
		params.put(EVENT_FUNCTIONALITY_USED, functionalityName);
		if (configStrings != null)
		{
			for (int i = 0; i < configStrings.length; i++)
			{
				// Keys are numbered from 1, so two strings give Functionality configuration 1 and
				// Functionality configuration 2.
				params.put("Functionality configuration " + (i + 1), configStrings[i]);
			}
		}
		logEvent(EVENT_FUNCTIONALITY_USED, params, false);
	}

}
