/*
 * Stand-in for Urban Airship's PushManager: not served on Maven Central; push is not rebuilt.
 * Keeps the push settings, tags and notification factory locally.
 */
package com.urbanairship.push;

import android.content.Context;

import com.urbanairship.push.notifications.DefaultNotificationFactory;

import java.util.HashSet;
import java.util.Set;

public class PushManager {

    private final Context context;
    private boolean pushEnabled;
    private boolean userNotificationsEnabled;
    private DefaultNotificationFactory notificationFactory;
    private Set<String> tags = new HashSet<String>();

    public PushManager(Context context) {
        this.context = context;
    }

    public void setPushEnabled(boolean enabled) { pushEnabled = enabled; }
    public void setUserNotificationsEnabled(boolean enabled) { userNotificationsEnabled = enabled; }
    public void setNotificationFactory(DefaultNotificationFactory factory) { notificationFactory = factory; }
    public void setTags(Set<String> tags) { this.tags = new HashSet<String>(tags); }
}
