/*
 * Stand-in for Urban Airship's DefaultNotificationFactory: not served on Maven Central; push is
 * not rebuilt. No notification is shown, so the colour and small icon are taken and dropped.
 */
package com.urbanairship.push.notifications;

import android.content.Context;

public class DefaultNotificationFactory {

    public DefaultNotificationFactory(Context context) {
    }

    public void setColor(int color) { }
    public void setSmallIconId(int id) { }
}
