/*
 * Stand-in for the simple-fb library (com.sromku.simple.fb, its names are obfuscated in the callers): not served on Maven Central; the Facebook sign-in and Graph service are not rebuilt.
 * Listener of a publish request: a() when it starts, a(Object) with the response, a(String) with
 * an error text, a(Throwable) with a failure.
 */
package com.sromku.simple.fb.b;

public abstract class y {

    public void a() {
    }

    public void a(Object response) {
    }

    public void a(String reason) {
    }

    public void a(Throwable throwable) {
    }
}
