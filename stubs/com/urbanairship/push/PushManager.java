/*
 * Stand-in for Urban Airship's PushManager: not served on Maven Central; push is not rebuilt.
 * No push arrives here, so the push settings, tags and notification factory are taken and dropped.
 */
package com.urbanairship.push;

import com.urbanairship.push.notifications.DefaultNotificationFactory;

import java.util.Set;

public class PushManager {

    public void setPushEnabled(boolean enabled) { }
    public void setUserNotificationsEnabled(boolean enabled) { }
    public void setNotificationFactory(DefaultNotificationFactory factory) { }
    public void setTags(Set<String> tags) { }
}
