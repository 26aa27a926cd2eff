/*
 * Receives push and channel registration callbacks from the Urban Airship library and writes each
 * event to the info log, taking no other action.
 */
package com.beltavio.android.backend.util;

import android.content.Context;
import android.util.Log;

import com.urbanairship.push.BaseIntentReceiver;
import com.urbanairship.push.PushMessage;

/**
 * Logs push notification and channel registration events.
 */
public class PushIntentReceiver extends BaseIntentReceiver {

    private static final String TAG = PushIntentReceiver.class.getSimpleName();

    @Override
    protected void onChannelRegistrationSucceeded(Context context, String channelId) {
        // Called with the channel id once registration succeeds; it is only logged here.
        Log.i(TAG, "Channel registration updated. Channel Id:" + channelId + ".");
    }

    @Override
    protected void onChannelRegistrationFailed(Context context) {
        Log.i(TAG, "Channel registration failed.");
    }

    @Override
    protected void onPushReceived(Context context, PushMessage message, int notificationId) {
        Log.i(TAG, "Received push notification. Alert: "
                + message.getAlert() + ". Notification ID: " + notificationId);
    }

    @Override
    protected void onBackgroundPushReceived(Context context, PushMessage message) {
        // This callback gets no notification id, so the message object itself is logged.
        Log.i(TAG, "Received background push message: " + message);
    }

    @Override
    protected boolean onNotificationOpened(Context context, PushMessage message, int notificationId) {
        Log.i(TAG, "User clicked notification. Alert: " + message.getAlert());
        // Returns false, reporting that this receiver did not handle the open itself.
        return false;
    }

    @Override
    protected boolean onNotificationActionOpened(Context context, PushMessage message, int notificationId, String buttonId, boolean isForeground) {
        Log.i(TAG, "User clicked notification button. Button ID: " + buttonId + " Alert: " + message.getAlert());
        // Returns false for a button tap as well, leaving the open unhandled here.
        return false;
    }

    @Override
    protected void onNotificationDismissed(Context context, PushMessage message, int notificationId) {
        Log.i(TAG, "Notification dismissed. Alert: " + message.getAlert() + ". Notification ID: " + notificationId);
    }

}
