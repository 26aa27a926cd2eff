/*
 * Holds one int constant that javac copies into each class that reads it.
 */
package com.beltavio.android.backend;

public final class IntegerResources {
    public static final int google_play_services_version = 2131623940;
}
