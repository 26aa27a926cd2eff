/*
 * Stand-in for the simple-fb library (com.sromku.simple.fb, its names are obfuscated in the callers): not served on Maven Central; the Facebook sign-in and Graph service are not rebuilt.
 * Listener of a logout: a() when it starts, b() when logged out, a(String) when it failed,
 * a(Throwable) on an error.
 */
package com.sromku.simple.fb.b;

public interface q {

    void a();

    void b();

    void a(String reason);

    void a(Throwable throwable);
}
