/*
 * Stand-in for the simple-fb library (com.sromku.simple.fb, its names are obfuscated in the callers) and the Facebook SDK 3.x: not served on Maven Central; the Facebook sign-in and Graph service are not rebuilt.
 * Builder of the configuration; a() builds it. Only the app id is kept: the permissions, audience
 * and all-at-once flag are taken and dropped, as no sign-in service asks for them.
 */
package com.sromku.simple.fb;

import com.facebook.SessionDefaultAudience;

public class q {

    String appId;

    public q a(String appId) {
        this.appId = appId;
        return this;
    }

    public q a(Permission[] permissions) {
        return this;
    }

    public q a(SessionDefaultAudience audience) {
        return this;
    }

    public q a(boolean allAtOnce) {
        return this;
    }

    /** Builds the configuration (this builder itself, which no one changes afterwards). */
    public q a() {
        return this;
    }
}
