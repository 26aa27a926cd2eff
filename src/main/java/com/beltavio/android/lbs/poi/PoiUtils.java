/*
 * Declares an empty public class with no fields or methods.
 */
package com.beltavio.android.lbs.poi;

public class PoiUtils {
}
