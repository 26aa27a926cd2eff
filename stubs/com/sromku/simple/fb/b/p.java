/*
 * Stand-in for the simple-fb library (com.sromku.simple.fb, its names are obfuscated in the callers): not served on Maven Central; the Facebook sign-in and Graph service are not rebuilt.
 * Listener of a login: a() when it starts, b() when logged in, a(String) when it failed,
 * a(Throwable) on an error, a(Permission.Type) when permissions were not accepted.
 */
package com.sromku.simple.fb.b;

import com.sromku.simple.fb.Permission;

public interface p {

    void a();

    void b();

    void a(String reason);

    void a(Throwable throwable);

    void a(Permission.Type type);
}
