/*
 * Stand-in for the simple-fb library (com.sromku.simple.fb, its names are obfuscated in the callers): not served on Maven Central; the Facebook sign-in and Graph service are not rebuilt.
 * An album to publish a photo into (file, album name, privacy); built with ar.
 */
package com.sromku.simple.fb.entities;

import java.io.File;

public class aq {

    final File file;
    final String name;
    final Privacy privacy;

    aq(File file, String name, Privacy privacy) {
        this.file = file;
        this.name = name;
        this.privacy = privacy;
    }

    public String getName() {
        return name;
    }
}
