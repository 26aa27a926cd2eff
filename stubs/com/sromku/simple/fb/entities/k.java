/*
 * Stand-in for the simple-fb library (com.sromku.simple.fb, its names are obfuscated in the callers): not served on Maven Central; the Facebook sign-in and Graph service are not rebuilt.
 * Builder of a feed message (j); the text is taken and dropped.
 */
package com.sromku.simple.fb.entities;

public class k {

    public k c(String message) {
        return this;
    }

    public j a() {
        return new j();
    }
}
