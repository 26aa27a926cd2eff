/*
 * Stand-in for Flurry ads' FlurryAdErrorType: not served on Maven Central; ads are not rebuilt.
 */
package com.flurry.android.ads;

public enum FlurryAdErrorType {
    FETCH,
    RENDER,
    CLICK
}
