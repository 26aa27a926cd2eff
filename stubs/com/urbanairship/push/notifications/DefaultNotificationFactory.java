/*
 * Stand-in for Urban Airship's DefaultNotificationFactory: not served on Maven Central; push is
 * not rebuilt. Holds the colour and small icon used for push notifications.
 */
package com.urbanairship.push.notifications;

import android.content.Context;

public class DefaultNotificationFactory {

    private final Context context;
    private int color;
    private int smallIconId;

    public DefaultNotificationFactory(Context context) {
        this.context = context;
    }

    public void setColor(int color) { this.color = color; }
    public void setSmallIconId(int id) { smallIconId = id; }
}
