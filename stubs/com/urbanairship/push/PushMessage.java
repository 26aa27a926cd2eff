/*
 * Stand-in for Urban Airship's PushMessage: not served on Maven Central; push is not rebuilt.
 * A push message read from the extras of a push intent; the alert text is the extra "alert".
 */
package com.urbanairship.push;

import android.os.Bundle;

public class PushMessage {

    /**
     * Urban Airship's PushMessage reads the alert from the extra "com.urbanairship.push.ALERT",
     * not "alert".
     */
    public static final String EXTRA_ALERT = "alert";

    private final Bundle extras;

    public PushMessage(Bundle extras) {
        this.extras = extras != null ? new Bundle(extras) : new Bundle();
    }

    public String getAlert() {
        return extras.getString(EXTRA_ALERT);
    }

    @Override
    public String toString() {
        return "PushMessage{alert=" + getAlert() + ", extras=" + extras.keySet() + "}";
    }
}
