/*
 * Stand-in for the Play APK expansion downloader library's Helpers: not served on Maven Central.
 * Names and checks the expansion (.obb) files under <external storage>/Android/obb/<package>, and
 * formats progress, speed and remaining time. The state texts are the app's string resources
 * "state_*" (the library's strings live in the app's resources), looked up by name in the
 * context the download screen connected with.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

public class Helpers {

    static Context resourceContext;

    private Helpers() {
    }

    /** "main.&lt;version&gt;.&lt;package&gt;.obb" or "patch.&lt;version&gt;.&lt;package&gt;.obb". */
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    /**
     * True when the file exists in the expansion folder with exactly the given size; on a size
     * mismatch the file is deleted when deleteFileOnMismatch is set.
     */
    public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
        File file = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + c.getPackageName() + "/" + fileName);
        if (file.exists()) {
            if (file.length() == fileSize) {
                return true;
            }
            if (deleteFileOnMismatch) {
                file.delete();
            }
        }
        return false;
    }

    /** "12.34MB / 56.78MB". */
    public static String getDownloadProgressString(long overallProgress, long overallTotal) {
        if (overallTotal == 0) {
            return "";
        }
        return String.format(Locale.US, "%.2fMB / %.2fMB", overallProgress / (1024.0f * 1024.0f), overallTotal / (1024.0f * 1024.0f));
    }

    /** Speed in KiB/s with two decimals. */
    public static String getSpeedString(float bytesPerMillisecond) {
        return String.format(Locale.US, "%.2f", bytesPerMillisecond * 1000 / 1024);
    }

    /** "h:mm" from one hour on, else "m:ss". */
    public static String getTimeRemaining(long durationInMilliSeconds) {
        long seconds = durationInMilliSeconds / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d", seconds / 3600, (seconds / 60) % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** The id of the app's string "state_..." for a downloader state; 0 without a context. */
    public static int getDownloaderStringResourceIDFromState(int state) {
        String name;
        switch (state) {
            case IDownloaderClient.STATE_IDLE: name = "state_idle"; break;
            case IDownloaderClient.STATE_FETCHING_URL: name = "state_fetching_url"; break;
            case IDownloaderClient.STATE_CONNECTING: name = "state_connecting"; break;
            case IDownloaderClient.STATE_DOWNLOADING: name = "state_downloading"; break;
            case IDownloaderClient.STATE_COMPLETED: name = "state_completed"; break;
            case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE: name = "state_paused_network_unavailable"; break;
            case IDownloaderClient.STATE_PAUSED_BY_REQUEST: name = "state_paused_by_request"; break;
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION: name = "state_paused_wifi_disabled"; break;
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION: name = "state_paused_wifi_unavailable"; break;
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED: name = "state_paused_wifi_disabled"; break;
            case IDownloaderClient.STATE_PAUSED_NEED_WIFI: name = "state_paused_wifi_unavailable"; break;
            case IDownloaderClient.STATE_PAUSED_ROAMING: name = "state_paused_roaming"; break;
            case IDownloaderClient.STATE_PAUSED_NETWORK_SETUP_FAILURE: name = "state_paused_network_setup_failure"; break;
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE: name = "state_paused_sdcard_unavailable"; break;
            case IDownloaderClient.STATE_FAILED_UNLICENSED: name = "state_failed_unlicensed"; break;
            case IDownloaderClient.STATE_FAILED_FETCHING_URL: name = "state_failed_fetching_url"; break;
            case IDownloaderClient.STATE_FAILED_SDCARD_FULL: name = "state_failed_sdcard_full"; break;
            case IDownloaderClient.STATE_FAILED_CANCELED: name = "state_failed_cancelled"; break;
            case IDownloaderClient.STATE_FAILED: name = "state_failed"; break;
            default: name = "state_unknown"; break;
        }
        Context c = resourceContext;
        // Looks the id up by name in resourceContext's package and gives 0 when that context is
        // null or the name is not found; the library's Helpers returns its own R.string ids, which
        // are never 0.
        return c == null ? 0 : c.getResources().getIdentifier(name, "string", c.getPackageName());
    }
}
