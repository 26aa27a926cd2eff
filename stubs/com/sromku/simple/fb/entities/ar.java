/*
 * Stand-in for the simple-fb library (com.sromku.simple.fb, its names are obfuscated in the callers): not served on Maven Central; the Facebook sign-in and Graph service are not rebuilt.
 * Builder of an album (aq).
 */
package com.sromku.simple.fb.entities;

import java.io.File;

public class ar {

    private File file;
    private String name;
    private Privacy privacy;

    public ar a(File file) {
        this.file = file;
        return this;
    }

    public ar b(String name) {
        this.name = name;
        return this;
    }

    public ar a(Privacy privacy) {
        this.privacy = privacy;
        return this;
    }

    public aq a() {
        return new aq(file, name, privacy);
    }
}
