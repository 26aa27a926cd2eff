/*
 * Stand-in for the simple-fb library (com.sromku.simple.fb, its names are obfuscated in the callers): not served on Maven Central; the Facebook sign-in and Graph service are not rebuilt.
 * Builder of a Photo; file, text and privacy are taken and dropped.
 */
package com.sromku.simple.fb.entities;

import java.io.File;

public class u {

    public u a(File file) {
        return this;
    }

    public u a(String message) {
        return this;
    }

    public u a(Privacy privacy) {
        return this;
    }

    public Photo a() {
        return new Photo();
    }
}
