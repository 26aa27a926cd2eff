/*
 * Stand-in for the Play APK expansion downloader library's DownloadProgressInfo: not served on
 * Maven Central. Progress of a download in bytes, remaining time in ms, speed in KiB/s.
 */
package com.google.android.vending.expansion.downloader;

/**
 * Plain fields only; the library class is Parcelable and has a constructor taking all four values.
 */
public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;
    public long mTimeRemaining;
    public float mCurrentSpeed;
}
