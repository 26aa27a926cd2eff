/*
 * Configures push once Airship is ready. It installs a DefaultNotificationFactory that uses the
 * application as context, with the white color resource and the app's small icon. It then replaces
 * the device tags with an empty set and enables user notifications. The callback keeps no state
 * beyond the application.
 */
package com.beltavio.android.backend.util;

import android.app.Application;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.beltavio.android.resources.ColorResources;
import com.beltavio.android.resources.DrawableResources;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.notifications.DefaultNotificationFactory;

import java.util.HashSet;
import java.util.Set;

/**
 * Simple callback for when Airship is ready.
 */
final class PushNotificationSetup implements UAirship.OnReadyCallback {

    final Application application;

    PushNotificationSetup(Application app) {
        this.application = app;
    }

    @Override
    public void onAirshipReady(UAirship airship) {
        PushManager pushManager = airship.getPushManager();

        DefaultNotificationFactory notificationFactory = new DefaultNotificationFactory(application);
        notificationFactory.setColor(ContextCompat.getColor(application, ColorResources.white));
        notificationFactory.setSmallIconId(DrawableResources.spot_app_icon);
        pushManager.setNotificationFactory(notificationFactory);

        // The tag set is always empty, so setTags clears any tags on the device.
        Set<String> tags = new HashSet<String>();
        Log.i(AirshipHelper.logTag, "UrbanAirshipEngage with Tags: " + tags.toString());

        pushManager.setTags(tags);
        // User notifications are switched on at every ready callback, after the factory and tags
        // are in place.
        pushManager.setUserNotificationsEnabled(true);
    }

}
