/*
 * Starts the push notification service from an Application and opens its message inbox on request.
 * initialize chooses development or production settings by whether the app is debuggable, and
 * reads every key, secret, log level and sender id from app resources. Any exception during setup
 * is logged at info level and swallowed, so the app keeps running without push. Push is only
 * switched on in the ready callback, after takeOff completes. showInbox goes through the shared
 * instance, so initialize must have run first.
 */
package com.beltavio.android.backend.util;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.beltavio.android.resources.Integer;
import com.beltavio.android.resources.ResourceIds;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;

/**
 * Wrapper for UrbanAirship push notifications
 */
public class AirshipHelper {

	final public static String logTag = AirshipHelper.class.getSimpleName();

	public static void initialize(final Application application) {
		// production mode unless the app is debuggable
		boolean inProduction = (application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
		try {
			// Each resource lookup throws if its id has no value, and that lands in the catch
			// below instead of stopping the app.
			UAirship.takeOff(application, new AirshipConfigOptions.Builder()
					.setDevelopmentAppKey(
							application.getResources().getString(ResourceIds.urbanAirshipPushDevelopmentAppKey))
					.setDevelopmentAppSecret(
							application.getResources().getString(ResourceIds.urbanAirshipPushDevelopmentAppSecret))
					.setDevelopmentLogLevel(
							application.getResources().getInteger(Integer.urbanAirshipPushDevelopmentLogLevel))
					.setProductionAppKey(
							application.getResources().getString(ResourceIds.urbanAirshipPushProductionAppKey))
					.setProductionAppSecret(
							application.getResources().getString(ResourceIds.urbanAirshipPushProductionAppSecret))
					.setProductionLogLevel(
							application.getResources().getInteger(Integer.urbanAirshipPushProductionLogLevel))

					.setInProduction(inProduction)
					.setGcmSender(application.getResources().getString(ResourceIds.gcmSender)).build(),

			new UAirship.OnReadyCallback() {
				@Override
				public void onAirshipReady(UAirship airship) {
					// Enable push notifications
					UAirship.shared().getPushManager().setPushEnabled(true);
				}
			});
		} catch (Exception e) {
			Log.i(logTag,
					"Could not initialize Urban Airship push notifications. Note: If push should be possible with this app, please configure the urban airship app parameters correctly",
					e);
		}
	}

	public static void showInbox() {
		UAirship.shared().getInbox().startInboxActivity();
	}
}
