/*
 * Stand-in for the simple-fb library (com.sromku.simple.fb, its names are obfuscated in the callers) and the Facebook SDK 3.x: not served on Maven Central; the Facebook sign-in and Graph service are not rebuilt.
 * Builder of the configuration (app id, permissions, audience, all-at-once flag); a() builds it.
 */
package com.sromku.simple.fb;

import com.facebook.SessionDefaultAudience;

public class q {

    String appId;
    Permission[] permissions = new Permission[0];
    SessionDefaultAudience audience = SessionDefaultAudience.FRIENDS;
    boolean allAtOnce;

    public q a(String appId) {
        this.appId = appId;
        return this;
    }

    public q a(Permission[] permissions) {
        this.permissions = permissions != null ? permissions : new Permission[0];
        return this;
    }

    public q a(SessionDefaultAudience audience) {
        this.audience = audience;
        return this;
    }

    public q a(boolean allAtOnce) {
        this.allAtOnce = allAtOnce;
        return this;
    }

    /** Builds the configuration (this builder itself, which no one changes afterwards). */
    public q a() {
        return this;
    }
}
