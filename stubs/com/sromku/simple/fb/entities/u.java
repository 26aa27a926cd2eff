/*
 * Stand-in for the simple-fb library (com.sromku.simple.fb, its names are obfuscated in the callers): not served on Maven Central; the Facebook sign-in and Graph service are not rebuilt.
 * Builder of a Photo.
 */
package com.sromku.simple.fb.entities;

import java.io.File;

public class u {

    private File file;
    private String message;
    private Privacy privacy;

    public u a(File file) {
        this.file = file;
        return this;
    }

    public u a(String message) {
        this.message = message;
        return this;
    }

    public u a(Privacy privacy) {
        this.privacy = privacy;
        return this;
    }

    public Photo a() {
        return new Photo(file, message, privacy);
    }
}
