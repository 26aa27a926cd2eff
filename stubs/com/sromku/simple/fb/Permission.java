/*
 * Stand-in for the simple-fb library (com.sromku.simple.fb, its names are obfuscated in the callers) and the Facebook SDK 3.x: not served on Maven Central; the Facebook sign-in and Graph service are not rebuilt.
 * A permission the app asks the user for.
 */
package com.sromku.simple.fb;

public enum Permission {
    PUBLISH_ACTION;

    /** Whether a permission is for reading or for publishing. */
    public enum Type {
    }
}
