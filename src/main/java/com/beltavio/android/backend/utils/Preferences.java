package com.beltavio.android.backend.utils;

/**
 * Holds no members itself.
 */
public class Preferences {
}
