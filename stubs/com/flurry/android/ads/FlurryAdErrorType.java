/*
 * Stand-in for Flurry ads' FlurryAdErrorType: not served on Maven Central; ads are not rebuilt.
 * No ad is fetched, so no error is reported and no kind of error is named.
 */
package com.flurry.android.ads;

public enum FlurryAdErrorType {
}
