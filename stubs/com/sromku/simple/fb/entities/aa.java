/*
 * Stand-in for the simple-fb library (com.sromku.simple.fb, its names are obfuscated in the callers): not served on Maven Central; the Facebook sign-in and Graph service are not rebuilt.
 * Builder of a Privacy; the setting is taken and dropped.
 */
package com.sromku.simple.fb.entities;

public class aa {

    public aa a(Privacy.PrivacySettings setting) {
        return this;
    }

    public Privacy a() {
        return new Privacy();
    }
}
