/*
 * Stand-in for the simple-fb library (com.sromku.simple.fb, its names are obfuscated in the callers): not served on Maven Central; the Facebook sign-in and Graph service are not rebuilt.
 * A photo to publish (file, text, privacy); built with u.
 */
package com.sromku.simple.fb.entities;

import java.io.File;

public class Photo {

    final File file;
    final String message;
    final Privacy privacy;

    Photo(File file, String message, Privacy privacy) {
        this.file = file;
        this.message = message;
        this.privacy = privacy;
    }

    public File getFile() {
        return file;
    }

    public String getMessage() {
        return message;
    }
}
