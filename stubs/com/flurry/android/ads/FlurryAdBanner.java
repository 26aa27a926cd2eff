/*
 * Stand-in for Flurry ads' FlurryAdBanner: not served on Maven Central; the ad service is not
 * rebuilt. There is no ad server here, so a fetch brings no ad: no callback is made (the listener
 * is not kept) and the container stays as the caller left it. Calls are written to the Android log.
 */
package com.flurry.android.ads;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

public class FlurryAdBanner {

    private static final String TAG = "FlurryAdBanner";
    private final String adSpaceName;
    private boolean destroyed;

    public FlurryAdBanner(Context context, ViewGroup container, String adSpaceName) {
        this.adSpaceName = adSpaceName;
    }

    public void setListener(FlurryAdBannerListener listener) {
    }

    public void fetchAd() {
        Log.d(TAG, "fetchAd " + adSpaceName + (destroyed ? " (destroyed)" : "") + ": no ad server, no ad");
    }

    public void displayAd() {
        Log.d(TAG, "displayAd " + adSpaceName + ": nothing fetched");
    }

    public void fetchAndDisplayAd() {
        // This only fetches; the SDK's call also displays the ad in the container once it arrives.
        fetchAd();
    }

    public void destroy() {
        destroyed = true;
    }
}
