/*
 * Stand-in for the simple-fb library (com.sromku.simple.fb, its names are obfuscated in the callers): not served on Maven Central; the Facebook sign-in and Graph service are not rebuilt.
 * Builder of a Privacy.
 */
package com.sromku.simple.fb.entities;

public class aa {

    private Privacy.PrivacySettings setting = Privacy.PrivacySettings.SELF;

    public aa a(Privacy.PrivacySettings setting) {
        this.setting = setting;
        return this;
    }

    public Privacy a() {
        return new Privacy(setting);
    }
}
