/*
 * Stand-in for the simple-fb library (com.sromku.simple.fb, its names are obfuscated in the callers): not served on Maven Central; the Facebook sign-in and Graph service are not rebuilt.
 * A feed message to publish; built with k. Publishing is refused, so it keeps nothing.
 */
package com.sromku.simple.fb.entities;

public class j {

    j() {
    }
}
