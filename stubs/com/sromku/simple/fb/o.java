/*
 * Stand-in for the simple-fb library (com.sromku.simple.fb, its names are obfuscated in the callers): not served on Maven Central; the Facebook sign-in and Graph service are not rebuilt.
 * The session facade. There is no Facebook service here: a login fails with a reason, nobody is
 * ever logged in, a logout succeeds and every publish request fails with "not logged in".
 */
package com.sromku.simple.fb;

import android.app.Activity;
import android.content.Intent;

import com.sromku.simple.fb.b.p;
import com.sromku.simple.fb.entities.Photo;
import com.sromku.simple.fb.entities.aq;
import com.sromku.simple.fb.entities.j;

public class o {

    static final String NOT_AVAILABLE = "Facebook is not available";
    static final String NOT_LOGGED_IN = "not logged in";

    private static q configuration = new q();
    private static o instance;

    /** Sets the configuration used by the session. */
    public static void a(q config) {
        configuration = config != null ? config : new q();
    }

    /** Returns the session for the given activity (no login screen is shown from it). */
    public static synchronized o b(Activity activity) {
        if (instance == null) {
            instance = new o();
        }
        return instance;
    }

    /** Returns the session last bound to an activity. */
    public static synchronized o a() {
        if (instance == null) {
            instance = new o();
        }
        return instance;
    }

    /** Hands an activity result to the session; there is no login screen whose result could arrive. */
    public void a(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    /** Logs in; without the service this always fails. */
    public void a(p listener) {
        if (listener != null) {
            listener.a();
            listener.a(NOT_AVAILABLE + (configuration.appId != null ? " (app " + configuration.appId + ")" : ""));
        }
    }

    /** Logs out; nobody is logged in, so this always succeeds. */
    public void a(com.sromku.simple.fb.b.q listener) {
        if (listener != null) {
            listener.a();
            listener.b();
        }
    }

    /** Tells whether a user is logged in. */
    public boolean c() {
        return false;
    }

    public void a(Photo photo, com.sromku.simple.fb.b.y listener) {
        refuse(listener);
    }

    public void a(aq album, com.sromku.simple.fb.b.y listener) {
        refuse(listener);
    }

    public void a(j feed, com.sromku.simple.fb.b.y listener) {
        refuse(listener);
    }

    private void refuse(com.sromku.simple.fb.b.y listener) {
        if (listener != null) {
            listener.a();
            listener.a(NOT_LOGGED_IN);
        }
    }
}
