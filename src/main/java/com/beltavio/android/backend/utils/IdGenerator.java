package com.beltavio.android.backend.utils;

/**
 * Two independent static counters for generating ids.
 */
public class IdGenerator {

    private static int nextIdA = 0;
    private static int nextIdB = 0;

    public static int nextId() {
        return nextIdA++;
    }

    public static int nextAlternateId() {
        return nextIdB++;
    }
}
