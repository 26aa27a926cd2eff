package com.beltavio.android.lbs.poi;

/**
 * Represents the sort order of POIs.
 */
public enum ObjectOfInterest$Sorting {
    /**
     * The order of these constants is also their ordinal.
     */
    ALPHABETICALLY,
    RANK,
    NONE;
}
