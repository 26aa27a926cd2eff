/*
 * Stand-in for Flurry ads' FlurryAdBannerListener: not served on Maven Central; ads are not
 * rebuilt. The callbacks a banner reports to.
 */
package com.flurry.android.ads;

public interface FlurryAdBannerListener {
    void onFetched(FlurryAdBanner adBanner);

    void onRendered(FlurryAdBanner adBanner);

    void onShowFullscreen(FlurryAdBanner adBanner);

    void onCloseFullscreen(FlurryAdBanner adBanner);

    void onAppExit(FlurryAdBanner adBanner);

    void onClicked(FlurryAdBanner adBanner);

    void onError(FlurryAdBanner adBanner, FlurryAdErrorType errorType, int errorCode);

    void onVideoCompleted(FlurryAdBanner adBanner);
}
