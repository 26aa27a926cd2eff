/*
 * Stand-in for the simple-fb library (com.sromku.simple.fb, its names are obfuscated in the callers): not served on Maven Central; the Facebook sign-in and Graph service are not rebuilt.
 * Builder of an album (aq); file, name and privacy are taken and dropped.
 */
package com.sromku.simple.fb.entities;

import java.io.File;

public class ar {

    public ar a(File file) {
        return this;
    }

    public ar b(String name) {
        return this;
    }

    public ar a(Privacy privacy) {
        return this;
    }

    public aq a() {
        return new aq();
    }
}
