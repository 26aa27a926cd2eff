package com.beltavio.android.backend.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.view.MotionEvent;
import android.widget.Toast;
import android.widget.ScrollView;

import at.ixdavan.bauinf.db.app.AppText;
import at.ixdavan.bauinf.db.app.AppTextFunction;
import at.ixdavan.bauinf.db.poi.FileStore;
import at.ixdavan.bauinf.db.poi.MimeType;
import at.ixdavan.bauinf.db.poi.PoiFile;
import at.ixdavan.bauinf.db.poi.AdditionalInfo;
import at.ixdavan.bauinf.utils.ConfigRegistry;

import com.beltavio.android.backend.DrawableResources;
import com.beltavio.android.backend.StringResources;
import com.beltavio.android.backend.backendAccess.DatabaseManager;
import com.google.android.vending.expansion.downloader.Helpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Static helper functions for the app.
 *
 */
@SuppressWarnings("deprecation")
public class AppHelper {
    
    

    public static final int DEFAULT_IMAGE_SIZE = 512;
    
	static AppHelper instance = null;
    Activity context = null;
    private static DisplayMetrics displayMetrics;
    private static BitmapDiskCache sdBitmapCacher;
    private static Handler uiHandler = null;
    private static List<String> msgsForUI = null;
    private static ReentrantLock uiToastLock = null;
    private static ExecutorService unimportantTaskThreadPool = null;
    private static ExecutorService taskThreadPool = null;
    private static NotificationManager notificationManager = null;
    static TextToSpeech textToSpeechEngine = null;
    private static List<File> tempFilesToDeleteOnExit = null;
    // configs
    private final static int SD_BITMAP_DISK_CACHE_SIZE = 250 * 1024 * 1024; // 250 MB
    private static final int BELTAVIO_ID = 1;
    private static final String DB_APP_META_DATA_CACHE_SUFFIX = "_DbAppMetaData";
    private static final String DB_APP_META_DATA_ID_CACHE_SUFFIX = "_ID";
    public static final String DB_FILE_EXTENSION = ".h2.db";
    private static boolean USE_RESOURCE_CACHING = false;
    private static boolean USE_SD_CACHING = true;
    private static String appName = "BELTAVIO";
    private static String appDataFolderName = "BELTAVIO";
    private static Boolean isDebuggable = null;
    
    
    private AppHelper() {
    }
    
    
    /**
     * The version and size strings are parsed with Integer.parseInt and Long.parseLong, so a
     * non-numeric value throws NumberFormatException. By that point the app name, folder and key
     * are already set. The first pair is the main expansion file and the second the patch.
     */
    public static void setup(Activity activity,String appName, String appDataFolderName, String publicKey, String version, String size, String version2, String size2){
    	AppHelper.init(activity);
    	setAppName(appName);
    	setAppDataFolderName(appDataFolderName);
    	setPublicKey(publicKey);
    	AppHelper.setExpansionFiles(
                new ExpansionFileInfo(true,
                        Integer.parseInt(version), Long.parseLong(size)),
                new ExpansionFileInfo(false,
                        Integer.parseInt(version2), Long.parseLong(size2)));

    
        // Configurations are loaded last, after the context and expansion files are in place.
        DatabaseManager.loadConfigurations(false);

    	
    }
    
    
    /**
     * 
     * Runnable for stopping.
     * 
     * 
     */
    static final Runnable stopTask = new Runnable() {

        @SuppressLint("NewApi")
        public void run() {
            Log.d("AppHelper.stopTask",
                    "Starting to close app and shutdown threads/engines/etc.");

            // new Handler() binds to the looper of the thread running this task, so the task must
            // run on a thread that has one. The database is released one second later.
            new Handler().postDelayed(new Runnable() {

                public void run() {
                    DatabaseManager.shutdown();
                }
            }, 1000);
        }
    };
    
    /**
     * 
     * Runnable for refreshing.
     * 
     * 
     */
    static final Runnable refreshTask = new Runnable() {
    	public void run() {
        

            Log.d("AppHelper.refreshTask",
                    "Starting to reload app and shutdown threads/engines/etc.");

                // This needs init to have run; with instance null it throws NullPointerException.
                Toast.makeText(instance.context,"Restart App",
                        Toast.LENGTH_LONG).show();
                instance.context.finish();

			}
		
	};
    
    
    
    
    
    private static void setAppName(String appName) {
    	AppHelper.appName = appName;
    }
    
    public static String getAppName() {
        return appName;
    }

    
    private static void setAppDataFolderName(String appDataFolderName) {
    	AppHelper.appDataFolderName = appDataFolderName;
    }


    public static String getAppDataFolderName() {
        return appDataFolderName;
    }


    
    /**
     * Get App specific files directory.
     * 
     * 
     * @return app specific files directory
     */
    public static File getFilesDirectory() {
        // This is null until init has set an activity.
        return isReady() ? instance.context.getFilesDir() : null;
    }
    
    /**
     * Initialize with current activity. Needs to be done before any access to the other functions in this class.
     * 
     * 
     * @param activity
     */
    public static void init(Activity activity) {
        // A null activity is ignored, so an earlier context stays in place.
        if ( activity == null) {
            return;
        }
        // The handler, message list and lock are created once, on the first init. The handler
        // binds to the looper of the calling thread, so the first call must come from a thread
        // with a looper.
        if ( instance == null) {
            instance = new AppHelper();
            uiHandler = new Handler();
            msgsForUI = new ArrayList<String>();
            uiToastLock = new ReentrantLock(true);
            if (appName == null) {
                appName = "BELTAVIO";
            }
            if (appDataFolderName == null) {
                appDataFolderName = "BELTAVIO";
            }
        }
        // Later calls only swap the activity. A new disk cache is created on every call, rooted in
        // the new activity's cache dir with a limit of 250 MB.
        instance.context = activity;
        sdBitmapCacher = new BitmapDiskCache(instance.context, instance.context.getCacheDir().getPath(),
                                                                                SD_BITMAP_DISK_CACHE_SIZE, Bitmap.CompressFormat.PNG, 50);
        return;
    }
    
    /**
     * Get context for current activity. Check for null when use of activity is privately referenced in another class.
     * 
     * @return
     */
    public static Context getContext() {
        // This is null before init. Callers holding the result should not keep it past the
        // activity's life.
        return instance != null ? instance.context : null;
    }
    
    /**
     * Check whether permission is given.
     * @param activity  to check permission for
     * @param permission    to check on
     * @param requestIfNotExisting whether to request the permission if it is not granted
     * @param requestCodeToUse for the default permission request
     * @param onCheckPassed custom request to run instead of the default one, or <code>null</code>
     * @return true if already granted
     */
    public static boolean checkPermission(Activity activity, String permission, boolean requestIfNotExisting, int requestCodeToUse, Runnable onCheckPassed) {
        int permissionCheck = ContextCompat.checkSelfPermission(activity, permission);
        boolean permissionGranted = (permissionCheck == PackageManager.PERMISSION_GRANTED);
        // onCheckPassed runs only when the permission is missing and a request is wanted. It
        // replaces the default dialog, it is not an extra step after it. The return value is
        // always the state before any request.
        if (!permissionGranted && requestIfNotExisting) {
            if (onCheckPassed != null) {
                onCheckPassed.run();
            } else {
                createPermissionRequest(null, null,activity, permission, requestCodeToUse).run();
            }
        }
        return permissionGranted;
    }
    
    /**
     * To request permissions with an additional confirmation dialog.
     * 
     * Buttons on confirmation dialog will be <code>StringResources.ok</code> and <code>StringResources.cancel</code>
     * 
     * @param title as String or <code>null</code> for default
     * @param message as String or <code>null</code> for default
     * @param activity to request permission in
     * @param permission to request (the string version)
     * @param requestCodeToUse
     * @return Runnable this will execute permission request
     */
    public static Runnable createPermissionRequest(final String title, final String message, final Activity activity, final String permission, final int requestCodeToUse) {
        return new Runnable() {

            public void run() {
                AlertDialog.Builder bldr = AppHelper.createAlertDialogBuilder(activity);
                String explicitTitle = title != null ? title : AppHelper.getStringRes(StringResources.permission_dialog_title_default);
                String permissionName = permission;
                // Example: "android.permission.ACCESS_FINE_LOCATION" shows as
                // "access_fine_location" in the default message. Names outside the
                // android.permission prefix are kept whole, apart from dropping "PERMISSION_" and
                // lower-casing.
                if (permission.startsWith("android.permission.")) {
                    String[] split = android.text.TextUtils.split(permission, "\\.");
                    permissionName = split[split.length - 1];
                }
                permissionName = permissionName.replace("PERMISSION_", "").toLowerCase();
                String explicitMessage = message != null ? message : activity.getString(StringResources.permission_dialog_message_default, permissionName);
                bldr.setTitle(explicitTitle).setMessage(explicitMessage);
                // The dialog can't be dismissed by back or outside taps, so the user must pick ok
                // or cancel. Cancel sends no request and gives no callback.
                bldr.setCancelable(false);
                bldr.setPositiveButton(AppHelper.getStringRes(StringResources.ok), new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(activity, new String[] {permission}, requestCodeToUse);
                        dialog.dismiss();
                    }
                });
                bldr.setNegativeButton(AppHelper.getStringRes(StringResources.cancel), new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                bldr.show();
            }
        };
    }
    
    /**
     * Register a pending UI item with its icon, default icon id and click action.
     * 
     * @param defaultIconId used if no specific icon id is given
     * @param onClickActionCache Map of click actions, must not be null
     * @param iconCache Map of icons in use, must not be null
     * @param defaultIconCache Map of icon ids, must not be null
     * @param defaultIconList add title to use
     */
    public static void addPendingUiItem(Integer defaultIconId, Map<String, Runnable> onClickActionCache, Map<String, Bitmap> iconCache,
                                                                                        Map<String, Integer> defaultIconCache, List<String> defaultIconList,
                                                                                        String text, Integer idbIconId, Bitmap specificIcon, Runnable customAction) {
        // The text is the key in all three maps and is also added to the list. Adding the same
        // text twice lists it twice but keeps only the last map values.
        defaultIconList.add(text);
        // A null idbIconId falls back to defaultIconId.
        defaultIconCache.put(text, idbIconId != null ? idbIconId : defaultIconId);
        iconCache.put(text, specificIcon);
        onClickActionCache.put(text, customAction);
    }
    
    /**
     * Display {@link Toast} short time.
     * 
     * @param msg message to display
     */
    public static void showToast(final String msg) {
        queueUiMessage(msg, false);
    }

    /**
     * Display {@link Toast} for longer time.
     * 
     * @param msg message to display
     */
    public static void showLongToast(final String msg) {
        queueUiMessage(msg, true);
    }
    
    /**
     * The lock is null until init has run, so messages sent before init are dropped instead of
     * queued.
     */
    private static void queueUiMessage(String msg, boolean longTime) {
        if ( uiToastLock == null) {
            return;
        }
        // The lock is reentrant, so flushUiMessages can take it again on the same thread without
        // blocking. It is created fair, so waiting threads get it in arrival order.
        uiToastLock.lock();
        try {
            msgsForUI.add(msg);
            AppHelper.flushUiMessages(longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        } finally {
            uiToastLock.unlock();
        }
    }
    
    /**
     * Show not implemented standard message in toast.
     * 
     * @param what to be shown
     */
    public static void showNotImplemented(String what) {
        AppHelper.showToast(what + "\n" + AppHelper.getStringRes(StringResources.not_implemented_yet));
    }
    
    /**
     * Every queued message is shown with the length of the current call, not the length it was
     * queued with. Messages queued while the helper isn't ready stay in the list until a later
     * flush.
     */
    private static void flushUiMessages(final int lengthToUse) {
        if ( AppHelper.isReady()) {
            uiToastLock.lock();
            try {
                if ( msgsForUI.size() > 0) {
                    Iterator<String> itr = msgsForUI.iterator();
                    while ( itr.hasNext()) {
                        final String msg = itr.next();
                        AppHelper.runOnUiThread(new Runnable() {
                            
                            public void run() {
                                Toast.makeText(AppHelper.instance.context, msg, lengthToUse).show();
                            }
                        });
                    }
                }
                // The list is cleared after posting, so each message is posted once. Toasts are
                // only queued on the UI thread here, and show there later.
                msgsForUI.clear();
            } finally {
                uiToastLock.unlock();
            }
        }
    }

    /**
     * Log long messages to logcat.
     * 
     * 
     * @param tag the tag to use
     * @param msg to log
     */
    public static void logLong(String tag, String msg) {
        // The text is logged in 2048-character pieces. Example: 5000 characters give three lines
        // of 2048, 2048 and 904. An empty message logs nothing.
        int chunkSize = 2048;
        for (int i = 0; i < msg.length(); i += chunkSize) {
            Log.d(tag, msg.substring(i, Math.min(msg.length(), i + chunkSize)));
        }
    }

    /**
     * Create {@link AlertDialog.Builder} for given {@link Context}.
     * 
     * 
     * @return {@link AlertDialog.Builder} using given context
     */
    public static AlertDialog.Builder createAlertDialogBuilder(Context context) {
        // The holo light theme is only passed on API 11 and later, where that constructor exists.
        return android.os.Build.VERSION.SDK_INT < 11 ? new AlertDialog.Builder(context) : new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
    }
    
    /**
     * Verify whether a certain {@link Intent} is registered for the present program run.
     * 
     * 
     * @param intent to check
     * @return whether it can be handled
     */
    public static boolean canHandleIntent(Intent intent) {
        // This is false when the helper isn't ready, even if some app could handle the intent.
        return isReady()
                                ? instance.context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0 : false;
    }
    
    /**
     * Get db-filename from configurations.
     * @return
     */
    public static String getDbFileName() {
        String configuredDbFile = ConfigRegistry
                                      .getConfig("General").getProperty("db_file_name", "DB_NOT_DEFINED");
        // The extension is removed and then appended again, so a configured name with or without
        // ".h2.db" ends up with exactly one. If nothing is configured, the result is
        // "DB_NOT_DEFINED.h2.db".
        return configuredDbFile.replace(DB_FILE_EXTENSION, "")+DB_FILE_EXTENSION;
    }
    
    /**
     * Example: "city" and "city.h2.db" both give the key "city.h2.db_DbAppMetaData". Every
     * occurrence of the extension is removed first, so the key never carries it twice.
     */
    private static String getDbAppMetaDataKey(String dbFileName) {
        return dbFileName.replace(DB_FILE_EXTENSION, "")+DB_FILE_EXTENSION+DB_APP_META_DATA_CACHE_SUFFIX;
    }

    /**
     * Example: the id "city" gives "city.h2.db_DbAppMetaData_ID". This keeps the file-name entry
     * apart from the app-name entry that uses the same base key.
     */
    private static String getDbIdKey(String dbId) {
        return getDbAppMetaDataKey(dbId)+DB_APP_META_DATA_ID_CACHE_SUFFIX;
    }

    /**
     * Cache db-filename for specific DB-ID;
     * 
     * @param dbId
     * @param dbFileName
     */
    public static void cacheDbFileName(String dbId, String dbFileName) {
    	String key = getDbIdKey(dbId);
    	Log.d("Db MetaData", "Caching DbFilename "+dbFileName+" for DbId "+dbId+" with key "+key);
        putStringPreference(key, dbFileName);
    }
    
    /**
     * Retrieve cached db-filename for specific DB-ID;
     * 
     * @param dbId
     * @return DB-File-Name or <code>null</code> if none is found.
     */
    public static String getCachedDbFileName(String dbId) {
		String value = getStringPreference(getDbIdKey(dbId));
		// An empty string is how the clear methods mark an entry as removed, so both an empty and
		// a missing value return null.
		return value == null || value.isEmpty() ? null : value;
    }
    
    /**
     * Clear cached db-filename for specific DB-ID;
     * 
     * @param dbId
     */
    public static void clearCachedDbFileName(String dbId) {
    	// Clearing stores an empty string instead of removing the key, so the key stays in the
    	// shared preferences.
    	cacheDbFileName(dbId, "");
    }

    /**
     * Cache {@link AppText} for AppName for specific DB-ID;
     * 
     * @param dbFileName
     * @param appName
     */
    public static void cacheAppName(String dbFileName, String appName) {
    	String key = getDbAppMetaDataKey(dbFileName);
    	Log.d("Db MetaData", "Caching App Name "+appName+" for key "+key);
        putStringPreference(key, appName);
    }
    
    /**
     * Retrieve {@link AppText} for AppName for specific DB-ID;
     * 
     * @param dbId
     * @return App-Name or <code>null</code> if none is found.
     */
    public static String getCachedAppName(String dbId) {
		String value = getStringPreference(getDbAppMetaDataKey(dbId));
		// As with the db file name, an empty stored value counts as absent.
		return value == null || value.isEmpty() ? null : value;
    }
    
    /**
     * Clear cached {@link AppText} for AppName for specific DB-ID;
     * 
     * @param dbId
     */
    public static void clearCachedAppName(String dbId) {
    	cacheAppName(dbId, "");
    }

    /**
     * Cache app icon for specific DB-ID;
     * 
     * @param dbId
     * @param icon
     */
    public static void cacheAppIcon(String dbId, Bitmap icon) {
        // Any earlier icon file for this id is removed before writing, so the file on disk always
        // holds the latest icon. The cache entries for the old file path are overwritten by the
        // loadAppIcon call below.
        deleteAppIcon(dbId); // housekeeping
        String key = getDbAppMetaDataKey(dbId);
        File cacheFile = new File(AppHelper.getDbIconDir(), key);
    	Log.d("Db MetaData", "Caching App Icon ("+icon.getByteCount()+"B) for key "+key);
        try {
            if ( cacheFile.exists()) {
                cacheFile.delete();
            }
            cacheFile.createNewFile();
            FileOutputStream out = new FileOutputStream(cacheFile);
            icon.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
            // Reloading with forUse true replaces disk-cache entries that still hold the previous
            // icon under the same file-path key.
            loadAppIcon(dbId, true);
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Retrieve {@link Bitmap} for AppIcon for specific DB-ID;
     * 
     * @param dbId
     * @return App-Icon Bitmap or <code>null</code> if none is found.
     */
    public static Bitmap getCachedAppIcon(String dbId) {
        return loadAppIcon(dbId, false);
    }

    /**
     * Retrieve File for App Icon for specific DB-ID;
     * 
     * @param dbId
     * @return App-Icon File or <code>null</code> if none is found.
     */
    public static File getAppIconFile(String dbId) {
        File dir = AppHelper.getDbIconDir();
        File cacheFile = new File(dir, getDbAppMetaDataKey(dbId));
        return cacheFile.exists() ? cacheFile : null;
    }

    /**
     * Two sizes are decoded: 256x256 and DEFAULT_IMAGE_SIZE. Both land in the disk cache, but only
     * the larger one is returned. With forUse true, both cache entries are rebuilt from the file.
     */
    private static Bitmap loadAppIcon(String dbId, boolean forUse) {
        File cacheFile = getAppIconFile(dbId);
        Bitmap large = null;
        if ( cacheFile != null && cacheFile.exists()) {
            getFileBitmapCached(cacheFile, 256, 256, true, forUse);
            large = getFileBitmapCached(cacheFile, DEFAULT_IMAGE_SIZE, DEFAULT_IMAGE_SIZE, true, forUse);
        }
        return large;
    }

    /**
     * Caches the default "loaded" icon for dbId, then deletes the cached icon file.
     * 
     * @param dbId
     */
    public static void setDbIconLoaded(String dbId) {
        // The order is fixed: the icon is cached first, which also fills the disk cache through
        // loadAppIcon, and then the icon file is deleted. After this, getAppIconFile returns null
        // for the id while the disk-cache entries remain.
        Bitmap icon = getResourceBitmap(DrawableResources.db_icon_loaded, DEFAULT_IMAGE_SIZE, DEFAULT_IMAGE_SIZE);
    	AppHelper.cacheAppIcon(dbId, icon);
    	deleteAppIcon(dbId);
    }

    private static void deleteAppIcon(String dbId) {
        File cacheFile = getAppIconFile(dbId);
        if ( cacheFile != null && cacheFile.exists()) {
            cacheFile.delete();
        }
    }
    
    /**
     * Prepare App Details as text.
     * 
     * @param withoutDbInfo whether to leave out the db details
     * @return Details
     */
    public static String getAppInfoString(boolean withoutDbInfo) {
        String appName = AppHelper.getAppLabel();
        String versionName = AppHelper.getAppVersionName();
        int versionCode = AppHelper.getAppVersionCode();
        String dbFileName = getDbFileName();
        AppText dbAppName = AppText.findByType(AppTextFunction.TYPE.APP_NAME);
        String appNameAtCreationTime = dbAppName != null ? dbAppName.getText() : "<not set>";
        String ret = "App: '" + appName + "' \n" + "Version: '" + versionName + "' (" 
                        + versionCode + ")"+(AppHelper.isDebuggable() ?" ** FOR INTERNAL USE ONLY **" : "");
        if (withoutDbInfo) {
            return ret;
        }
        ret += "', \nLoaded Db-Filename '"+dbFileName+"', \n" 
                                + "Db-AppName: '" + appNameAtCreationTime + "'";
        return ret;
    }
    
    /**
     * Get App Version.
     * 
     * @return app version string
     */
    public static String getAppVersionName() {
        String version = "<appVersionName>";
        if ( AppHelper.isReady()) {
            PackageManager pm = instance.context.getPackageManager();
            try {
                PackageInfo pInfo = pm.getPackageInfo(instance.context.getPackageName(), 0);
                version = pInfo.versionName;
            } catch (NameNotFoundException e) {
            }
        }
        return version;
    }
    
    /**
     * Get App Version Code
     * 
     * @return app version code
     */
    public static int getAppVersionCode() {
        int versionCode = -1;
        if ( AppHelper.isReady()) {
            PackageManager pm = instance.context.getPackageManager();
            try {
                PackageInfo pInfo = pm.getPackageInfo(instance.context.getPackageName(), 0);
                versionCode = pInfo.versionCode;
            } catch (NameNotFoundException e) {
            }
        }
        return versionCode;
    }

    /**
     * Get App Label
     * 
     * @return app name
     */
    public static String getAppLabel() {
        String appName = "<AppName>";
        if ( AppHelper.isReady()) {
            PackageManager pm = instance.context.getPackageManager();
            try {
                ApplicationInfo appInfo = pm.getApplicationInfo(instance.context.getPackageName(), 0);
                CharSequence cs = pm.getApplicationLabel(appInfo);
                appName = cs.toString();
            } catch (NameNotFoundException e) {
            }
        }
        return appName;
    }
    
    /**
     * Checks whether the app is flagged as debuggable. The result is cached.
     * 
     * @return
     */
    public static boolean isDebuggable() {
        // The result is computed once. If the helper isn't ready on the first call, false is
        // cached and never rechecked.
        if (isDebuggable == null) {
            isDebuggable = false;
            if ( AppHelper.isReady()) {
                PackageManager pm = instance.context.getPackageManager();
                try {
                    ApplicationInfo appInfo = pm.getApplicationInfo(instance.context.getPackageName(), 0);
                    isDebuggable = ((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
                } catch (NameNotFoundException e) {
                }
            }
        }
        return isDebuggable;
    }
    
    /**
     * Get App Icon {@link Drawable}.
     * 
     * @return app icon
     */
    public static Drawable getAppIconDrawable(String forPackage) {
        Drawable appIcon = null;
        if ( AppHelper.isReady()) {
            PackageManager pm = instance.context.getPackageManager();
            try {
                appIcon = pm.getApplicationIcon(forPackage);
            } catch (NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return appIcon;
    }
    
    /**
     * Get App Icon {@link Bitmap}
     * 
     * 
     * @param forPackage
     * @param width
     * @param height
     * @return icon bitmap
     */
    public static Bitmap getAppIconBitmap(String forPackage, int width, int height) {
        Bitmap result = null;
        if ( AppHelper.isReady()) {
            PackageManager pm = instance.context.getPackageManager();
            try {
                // Any kind of icon drawable is drawn at the given size; only a missing package is
                // caught.
                Drawable appIcon = pm.getApplicationIcon(forPackage);
                result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(result);
                appIcon.setBounds(0, 0, width, height);
                appIcon.draw(canvas);
            } catch (NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Launches app with given package name.
     * 
     * 
     * @param packageNameToStart
     * @return successful or not
     */
    public static boolean launchApp(String packageNameToStart) {
        boolean launched = false;
        if ( AppHelper.isReady()) {
            Intent LaunchIntent = instance.context.getPackageManager()
                                                                                .getLaunchIntentForPackage(packageNameToStart);
            if ( LaunchIntent != null) {
                try {
                    instance.context.startActivity(LaunchIntent);
                    launched = true;
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        // Any failed launch, including when the helper isn't ready, falls back to the store page,
        // which itself does nothing when not ready.
        if ( !launched) {
            openStorePage(packageNameToStart);
        }
        return launched;
    }
    

    /**
     * Get own package name. The activity must be set, otherwise null is
     * returned.
     * 
     * @return packageName
     */
    public static String getPackageName() {
        return AppHelper.isReady() ? instance.context.getPackageName() : null;
    }

    /**
     * Opens Play Store with this apps page.
     * 
     */
    public static void openOwnStorePage() {
        if ( AppHelper.isReady()) {
            openStorePage(instance.context.getPackageName());
        }
    }

    /**
     * Opens Play Store with page for specified app-package
     * 
     * 
     * @param packageName
     *            to show in store
     */
    public static void openStorePage(String packageName) {
        if ( AppHelper.isReady()) {
            try {
                // The market scheme opens the store app. The web URL below is the fallback.
                openUrl("market://details?id=" + packageName);
            } catch (ActivityNotFoundException anfe) {
                openUrl(getPlayStoreUrl(packageName));
            }
        }
    }

    /**
     * Get the url of the store page for specified app-package.
     * 
     * 
     * @param appPackage
     *            of the app
     * @return url of the store page
     */
    public static String getPlayStoreUrl(String appPackage) {
        return "http://play.google.com/store/apps/details?id=" + appPackage;
    }

    /**
     * Opens URL in webbrowser.
     * 
     * 
     * @param url
     *            to open
     */
    public static void openUrl(String url) {
        if ( AppHelper.isReady()) {
            try {
                Intent openUrl = new Intent(Intent.ACTION_VIEW);
                openUrl.setData(Uri.parse(url));
                instance.context.startActivity(openUrl);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Start map with specified encoded search.
     * 
     * 
     * @param searchTerm
     *            to start with
     */
    public static void openMapSearch(final String searchTerm) {
        if ( searchTerm != null) {
            String googleMapsUrl = "https://maps.google.de/maps?q=";
            String encodedSearchTerm = searchTerm;
            try {
                encodedSearchTerm = URLEncoder.encode(searchTerm, "UTF-8");
            } catch (Exception e) {
                Log.e("AndroidTaskProvider", "Error encoding searchTerm.", e);
            }
            // The parameters add a single result, hybrid map type and zoom 15. If encoding fails,
            // the raw term is used.
            googleMapsUrl += encodedSearchTerm + "&num=1&t=h&z=15";
            openUrl(googleMapsUrl);
        }
    }

    /**
     * Get maps url for specified coordinate.
     * 
     * 
     * @param latitude
     * @param longitude
     * @return mapsUrl
     */
    public static String getMapsUrl(double latitude, double longitude) {
        String googleMapsUrl = "https://maps.google.de/maps?q=";
        googleMapsUrl += latitude + "," + longitude;
        googleMapsUrl += "&num=1&t=h&z=15";
        return googleMapsUrl;
    }
    
    /**
     * Start map with specified coordinate.
     * 
     * 
     * @param latitude
     * @param longitude
     */
    public static void openMapLocation(double latitude, double longitude) {
        openUrl(getMapsUrl(latitude, longitude));
    }

    /**
     * Save {@link View} to PNG file.
     * 
     * 
     * @param view
     *            to be stored as file
     * @param toFile
     *            to save to
     * @return true if saving succeeded, false otherwise
     */
    public static boolean saveViewAsPng(View view, File toFile) {
        boolean result = false;
        try {
            // create bitmap screen capture
            Bitmap bitmap = view.getDrawingCache();
            toFile.getParentFile().mkdirs();
            toFile.createNewFile();
            FileOutputStream fos = new FileOutputStream(toFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            // A failed write never leaves a partial file behind; the target is deleted.
            toFile.delete();
        }
        return result;
    }
    
    /**
     * Get String Resource.
     * @param id
     *            as int
     * @return String
     */
    public static String getStringRes(int id) {
        // When not ready, this returns "" instead of throwing.
        return AppHelper.isReady() ? instance.context.getResources().getString(id) : "";
    }

    /**
     * Get String Array Resource.
     * 
     * @param id
     *            as int
     * @return String array
     */
    public static String[] getStringArrayRes(int id) {
        return AppHelper.isReady() ? instance.context.getResources().getStringArray(id) : new String[0];
    }

    /**
     * Get Boolean Resource.
     * @param id
     *            as int
     * @return Boolean
     */
    public static Boolean getBooleanRes(int id) {
        // The Boolean and Integer getters return null when not ready; unboxing that into a
        // primitive throws.
        return AppHelper.isReady() ? instance.context.getResources().getBoolean(id) : null;
    }

    /**
     * Get Integer Resource.
     * @param id
     *            as int
     * @return Integer
     */
    public static Integer getIntegerRes(int id) {
        return AppHelper.isReady() ? instance.context.getResources().getInteger(id) : null;
    }
    
    /**
     * Get (own) Resource-Entry-Name by id
     * @param id
     * @return resource entry name
     */
    public static String getResourceEntryName(int id) {
        return isReady() ? instance.context.getResources().getResourceEntryName(id) : "";
    }
    
    /**
     * Get {@link InputStream} for (own) Raw-Resource.
     * 
     * @param id 
     * @return {@link InputStream} or <code>null</code>, if not ready
     */
    public static InputStream openRawResource(int id) {
        return isReady() ? instance.context.getResources().openRawResource(id) : null;
    }
    
    /**
     * Get {@link InputStream} for android's assets.
     * 
     * @param fileName 
     * @return {@link InputStream} or <code>null</code>, if anything goes wrong
     */
    public static InputStream openAsset(String fileName) {
        InputStream ret = null;
        try {
            ret = isReady() ? instance.context.getAssets().open(fileName) : null;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return ret;
    }
    
    /**
     * Get file-/dir-paths for android's assets.
     * @param folder
     * @return
     */
    public static List<String> listAssets(String folder) {
        String[] ret = new String[0];
        try {
            // When not ready, null reaches Arrays.asList; only an IOException keeps the empty
            // array.
            ret = isReady() ? instance.context.getAssets().list(folder) : null;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return Arrays.asList(ret);
    }

    /**
     * Encode given bytes with Base64 scheme.
     * 
     * 
     * @param toEncode
     * @return Base64 representation of bytes
     */
    public static String encodeBase64(byte[] toEncode) {
        // NO_WRAP keeps the output on one line.
        return Base64.encodeToString(toEncode, Base64.NO_WRAP).trim();
    }

    /**
     * {@link Bitmap} -> Base64 String
     * 
     * 
     * @param bitmapToEncode
     * @return Base64 representation
     */
    public static String bitmapToBase64(Bitmap bitmapToEncode) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmapToEncode.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        return encodeBase64(byteArray);
    }

    /**
     * {@link Bitmap} from Base64 String
     * 
     * 
     * @param base64
     *            string
     * @param maxWidth
     *            for scaling bitmap
     * @param maxHeight
     *            for scaling bitmap
     * @return decoded bitmap
     */
    public static Bitmap decodeBase64Bitmap(String base64, int maxWidth, int maxHeight) {
        // The input is decoded with DEFAULT, which also accepts line breaks. A string that is not
        // valid Base64 throws IllegalArgumentException.
        return decodeBitmapBytesWithFlag(Base64.decode(base64, Base64.DEFAULT), maxWidth, maxHeight, true);
    }

    /**
     * Return a scaled bitmap from byte array.
     * 
     * 
     * @param bitmapBytes
     * @param maxWidth
     * @param maxHeight
     * @return scaled bitmap
     */
    public static Bitmap decodeBitmapBytes(byte[] bitmapBytes, int maxWidth, int maxHeight) {
        return decodeBitmapBytesWithFlag(bitmapBytes, maxWidth, maxHeight, true);
    }

    /**
     * Return a scaled bitmap from byte array.
     * @param bitmapBytes
     * @param maxWidth
     * @param maxHeight
     * @param flag
     * @return scaled bitmap
     */
    public static Bitmap decodeBitmapBytesWithFlag(byte[] bitmapBytes, int maxWidth, int maxHeight, boolean flag) {
        return ( AppHelper.isReady()) ? decodeBytesScaled(bitmapBytes, maxWidth, maxHeight, flag) : null;
    }
    
    /**
     * Retrieve Bitmap from PoiFiles if applicable. File must be PNG or JPEG image.
     * 
     * 
     * @param file to get bitmap from
     * @param maxWidth maximum width of resulting bitmap
     * @param maxHeight maximum height of resulting bitmap
     * @return properly scaled Bitmap or null in case of error
     */
    public static Bitmap getPoiFileBitmap(PoiFile file, int maxWidth, int maxHeight) {
        return getPoiFileBitmapWithFlag(file, maxWidth, maxHeight, true);
    }

    /**
     * Retrieve Bitmap from PoiFiles if applicable. File must be PNG or JPEG image.
     * 
     * @param file to get bitmap from
     * @param maxWidth maximum width of resulting bitmap
     * @param maxHeight maximum height of resulting bitmap
     * @param shouldScale tells whether bitmap may be scaled up and down
     *              <table><tr><td>bitmap</td><td>width x height</td></tr>
     *              <tr><td>&nbsp;&nbsp;&nbsp;&nbsp;Fits into</td><td>&lt; width x height</td></tr>
     *              <tr><td>==&gt; TRUE</td><td>width x height</td></tr>
     *              <tr><td>==&gt; FALSE</td><td>as is</td></tr></table>
     *              
     * @return properly scaled Bitmap or null in case of error
     */
    public static Bitmap getPoiFileBitmapWithFlag(PoiFile file, int maxWidth, int maxHeight, boolean shouldScale) {
        Bitmap bitmap = null;
        if (AppHelper.isReady()) {
            bitmap = null;
            FileStore fileStore = file.getFileStore();
            // The key uses the file store id and the size, so stored data that changes under the
            // same id keeps serving the old cached bitmap.
            String cacheKey = AppHelper.buildCacheKey("db_"+fileStore.getId(), maxWidth, maxHeight);
            MimeType mt = fileStore.getMimeType();
            // Only JPEG and PNG data is decoded. Every other mime type returns null without
            // touching the cache.
            boolean maybeImage = MimeType.TYPE.imageJPEG.toMimeType().equals(mt) || MimeType.TYPE.imagePNG.toMimeType().equals(mt); 
            boolean checkCache = maybeImage;
            if (maybeImage) {
                if (checkCache) {
                    bitmap = sdBitmapCacher.getBitmap(cacheKey);
                }
                if (bitmap != null) {
                    return bitmap;
                }
                // if not in disk cache, decode bytes and scale
                bitmap = decodeBytesScaled(fileStore.getData(), maxWidth, maxHeight, shouldScale);
                if (checkCache && bitmap != null) {
                    // store to disk cache
                    sdBitmapCacher.put(cacheKey, bitmap);
                }
                return bitmap;
            }
            // not an image nor PNG or JPEG
            return null;
        }
        return null;
    }

    /**
     * Retrieve Bitmap from a resource ID and scale it if necessary.
     * 
     * 
     * @param resourceId
     * @param maxWidth
     * @param maxHeight
     * @return scaled bitmap if necessary
     */
    public static Bitmap getResourceBitmap(int resourceId, int maxWidth, int maxHeight) {
        return getResourceBitmapWithFlag(resourceId, maxWidth, maxHeight, true);
    }

    /**
     * Retrieve Bitmap from a resource ID and scale it, but only if shouldScale is <code>true</code>.
     * 
     * @param resourceId
     * @param maxWidth
     * @param maxHeight
     * @param shouldScale provides info, whether bitmap may be scaled or not and how. This can also be used to tell that only DOWN scaling is allowed.
     *          <table><tr><td>bitmap</td><td>width x height</td></tr>
     *          <tr><td>&nbsp;&nbsp;&nbsp;&nbsp;fits into&nbsp;&nbsp;&nbsp;&nbsp;</td><td>&lt; width x height</td><td>DOWN&nbsp;&nbsp;&nbsp;&nbsp;</td></tr>
     *          <tr><td>--&gt; TRUE</td><td>width x height</td><td>&nbsp;&nbsp;&nbsp;&nbsp;X&nbsp;&nbsp;&nbsp;&nbsp;</td></tr>
     *          <tr><td>--&gt; FALSE</td><td>as is</td><td>&nbsp;&nbsp;&nbsp;&nbsp;X&nbsp;&nbsp;&nbsp;&nbsp;</td></tr></table>
     *              
     * @return scaled bitmap
     */
    public static Bitmap getResourceBitmapWithFlag(int resourceId, int maxWidth, int maxHeight, boolean shouldScale) {
        Bitmap bitmap = null;
        if  (AppHelper.isReady()) {
            String cacheKey = AppHelper.buildCacheKey("res_"+resourceId, maxWidth, maxHeight);
            // Resource bitmaps skip the disk cache while USE_RESOURCE_CACHING is false and are
            // decoded on every call.
            if (USE_RESOURCE_CACHING) {
                bitmap = sdBitmapCacher.getBitmap(cacheKey);
            }
            if (bitmap != null) {
                return bitmap;
            }
            // if not in disk cache, decode bytes and scale
            bitmap = decodeResourceScaled(resourceId, maxWidth, maxHeight, shouldScale);
            if (USE_RESOURCE_CACHING && bitmap != null) {
                // store to disk cache
                sdBitmapCacher.put(cacheKey, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * Retrieve Bitmap from a file in the storage and scale it if necessary.
     * 
     * 
     * @param file
     * @param maxWidth
     * @param maxHeight
     * @return scaled bitmap if necessary
     */
    public static Bitmap getFileBitmap(File file, int maxWidth, int maxHeight) {
        return getFileBitmapWithFlag(file, maxWidth, maxHeight, true);
    }

    /**
     * Retrieve Bitmap from a file in the storage and scale it, but only if shouldScale is <code>true</code>.
     * 
     * @param file
     * @param maxWidth
     * @param maxHeight
     * @param shouldScale provides info, whether bitmap may be scaled or not and how. This can also be used to tell that only DOWN scaling is allowed.
     *          <table><tr><td>bitmap</td><td>width x height</td></tr>
     *          <tr><td>&nbsp;&nbsp;&nbsp;&nbsp;fits into</td><td>&lt; width x height</td><td>DOWN</td></tr>
     *          <tr><td>--&gt; TRUE</td><td>width x height</td><td>&nbsp;&nbsp;&nbsp;&nbsp;X</td></tr>
     *          <tr><td>--&gt; FALSE</td><td>as is</td><td>&nbsp;&nbsp;&nbsp;&nbsp;X</td></tr></table>
     *              
     * @return scaled bitmap
     */
    public static Bitmap getFileBitmapWithFlag(File file, int maxWidth, int maxHeight, boolean shouldScale) {
        return getFileBitmapCached(file, maxWidth, maxHeight, shouldScale, false);
    }
    
    /**
     * Retrieve Bitmap from a file in the storage and scale it, but only if shouldScale is <code>true</code>.
     * 
     * @param file
     * @param maxWidth
     * @param maxHeight
     * @param shouldScale provides info, whether bitmap may be scaled or not and how. This can also be used to tell that only DOWN scaling is allowed.
     *          <table><tr><td>bitmap</td><td>width x height</td></tr>
     *          <tr><td>&nbsp;&nbsp;&nbsp;&nbsp;fits into</td><td>&lt; width x height</td><td>DOWN&nbsp;&nbsp;&nbsp;</td></tr>
     *          <tr><td>---&gt; TRUE</td><td>width x height</td><td>&nbsp;&nbsp;&nbsp;&nbsp;X&nbsp;&nbsp;&nbsp;</td></tr>
     *          <tr><td>---&gt; FALSE</td><td>as is</td><td>&nbsp;&nbsp;&nbsp;&nbsp;X&nbsp;&nbsp;&nbsp;</td></tr></table>
     * @param forceSourceLoading skip reading from the disk cache
     *              
     * @return scaled bitmap
     */
    public static Bitmap getFileBitmapCached(File file, int maxWidth, int maxHeight, boolean shouldScale, boolean forceSourceLoading) {
        Bitmap bitmap = null;
        if  (AppHelper.isReady()) {
            // The absolute path is part of the key, so the same file requested at two sizes is
            // cached twice. Moving a file gives it a new key.
            String cacheKey = AppHelper.buildCacheKey("file_"+file.getAbsoluteFile().toString().replace(File.separator, "-"), maxWidth, maxHeight);
            // forceSourceLoading only skips the cache read. The freshly decoded bitmap is still
            // written to the cache, so a forced load also refreshes the stored entry.
            if (USE_SD_CACHING && !forceSourceLoading) {
                bitmap = sdBitmapCacher.getBitmap(cacheKey);
            }
            if (bitmap != null) {
                return bitmap;
            }
            // if not in disk cache, decode bytes and scale
            bitmap = decodeFileScaled(file, maxWidth, maxHeight, shouldScale);
            if (USE_SD_CACHING && bitmap != null) {
                // store to disk cache
                sdBitmapCacher.put(cacheKey, bitmap);
            }
        }
        return bitmap;
    }
    
    /**
     * Keys are built for the disk cache. Any character outside letters, digits, '_' and '-'
     * becomes '_', the text is lower-cased and cut to 255 characters, and then the size is
     * appended. Example: "res_42" at 512x512 becomes "res_42512x512". Two bases that differ only
     * in case or in replaced characters share a key.
     */
    private static String buildCacheKey(String base, int width, int height) {
        String tmp = base.replaceAll("[^a-zA-Z0-9_-]", "_");
        tmp = tmp.toLowerCase();
        // The size suffix is appended after the cut, so the final key can be longer than 255
        // characters.
        tmp = tmp.substring(0, Math.min(255, tmp.length()));
        tmp = new StringBuilder(tmp).append(width).append('x').append(height).toString();
        return tmp;
    }

    /**
     * Draw text onto a bitmap.
     * 
     * 
     * @param bitmap
     *            to base on
     * @param watermarks
     *            to paint onto bitmap
     * @return overlaid bitmap, or the given bitmap if nothing is drawn
     */
    public static Bitmap drawWatermark(Bitmap bitmap, String[] watermarks) {
        Bitmap result = bitmap;
        if ( bitmap != null && watermarks != null && watermarks.length > 0) {
            // get bitmap config
            Bitmap.Config bitmapConfig = bitmap.getConfig();
            // A bitmap whose config is unknown is copied as ARGB_8888.
            bitmapConfig = bitmapConfig != null ? bitmapConfig : Bitmap.Config.ARGB_8888;

            // create mutable bitmap
            int imageWidth = bitmap.getWidth();
            int imageHeight = bitmap.getHeight();
            // A new bitmap is always created, so the input bitmap is never drawn on, even if it is
            // mutable.
            result = Bitmap.createBitmap(imageWidth, imageHeight, bitmapConfig);

            // draw original bitmap into result
            Canvas watermarkedImage = new Canvas(result);
            watermarkedImage.drawBitmap(bitmap, 0, 0, null);

            // create paint for watermark(s)
            Paint watermarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            watermarkPaint.setColor(0xFF0000FF);
            watermarkPaint.setAlpha(180);
            watermarkPaint.setStyle(Paint.Style.FILL);

            // set fixed margin
            float margin = (float) Math.min(0.1 * Math.min(imageWidth, imageHeight), 20);

            // intended size of text is 1/3 the width of the image
            int textSize = 50;
            watermarkPaint.setTextSize(textSize);
            // This uses integer division on the width before subtracting. Example: a 900 px width
            // gives 300 - 20 = 280 px for the longest line.
            float intendedTextSize = imageWidth / 3 - margin;
            Rect textBounds = new Rect();

            String maxString = watermarks[0];
            for (String watermark : watermarks) {
                maxString = maxString.length() < watermark.length() ? watermark : maxString;
            }

            watermarkPaint.getTextBounds(maxString, 0, maxString.length(), textBounds);
            // The text size is scaled linearly from a test measurement at size 50. Example: if the
            // longest line measures 400 px at size 50, the new size is 280/400*50 = 35. The bounds
            // are then measured again at the new size for the layout below.
            watermarkPaint.setTextSize((float) ((double) intendedTextSize / textBounds.width() * textSize));
            watermarkPaint.getTextBounds(maxString, 0, maxString.length(), textBounds);

            // draw watermarks, last one at the bottom
            for (int i = 0; i < watermarks.length; i++) {
                // All lines are right-aligned to the width of the longest line, not each line's
                // own width. Each earlier line moves up by 1.1 times the measured text height, so
                // the last watermark sits on the bottom margin.
                watermarkedImage.drawText(watermarks[i], imageWidth - textBounds.width() - margin, imageHeight - margin
                                                                        - (float) ((watermarks.length - i - 1) * textBounds.height() * 1.1), watermarkPaint);
            }
        }
        return result;
    }

    /**
     * Create intent for picking or taking picture. See {@link MediaStore}
     * 
     * @param allowTaking enable camera
     * @param allowPicking enable picker
     * @param intentAction MediaStore.ACTION_IMAGE_CAPTURE or MediaStore.ACTION_VIDEO_CAPTURE or "MediaStore.RECORD_SOUND"
     * @param context to use
     * @param title for intent chooser
     * @param targetFile for capturing to file (optional)
     * @return intent which chooser will present to user
     */
    private static Intent createPickOrCaptureIntent(Boolean allowTaking, Boolean allowPicking,
    		String intentAction,Context context, String title, final File targetFile) {
        List<Intent> chooserIntents = new ArrayList<Intent>();
        if ( allowPicking != null && allowPicking) {
        	Uri contentUri = null;
        	// These literals are the string values of the MediaStore action constants the public
        	// creators pass in. Only these three actions get a picker; any other action only
        	// offers capture.
        	if ("android.media.action.IMAGE_CAPTURE".equals(intentAction)){
        		contentUri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        	} else if ("android.media.action.VIDEO_CAPTURE".equals(intentAction)){
        		contentUri = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;        	
        	} else if ("android.provider.MediaStore.RECORD_SOUND".equals(intentAction)){
        		contentUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        	}
        	
        	
        	if (contentUri != null){
        		final Intent pickIntent = new Intent(Intent.ACTION_PICK, contentUri);
        		chooserIntents = addResolvedIntents(context,chooserIntents,pickIntent);
        	}
        }
        if ( allowTaking != null && allowTaking) {
            // Capture needs a handler, so the check below runs before any file work. Without a
            // handler, the target file is left untouched.
            final Intent captureIntent = new Intent(intentAction);

            // only offer capturing if an app is registered for it (eg not on devices without any camera)
            if (canHandleIntent(captureIntent)) {
                // enable target file storing
                if (targetFile != null) {
                    try {
                        // The target file is recreated empty so the capture app writes into a
                        // fresh file. If creation fails, the capture is still offered, just
                        // without EXTRA_OUTPUT.
                        if (targetFile.exists()) {
                            targetFile.delete();
                        }
                        targetFile.getParentFile().mkdirs();
                        targetFile.createNewFile();
                        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(targetFile));
                    } catch (Exception e) {
                        Log.d("getPickOrCaptureIntent",
                                "Using file " + targetFile.getAbsolutePath() + " failed to use for capture intent", e);
                    }
                }
                chooserIntents = addResolvedIntents(context,chooserIntents,captureIntent);
            }
        }

        Intent result = null;
        // With several candidates, the last one becomes the chooser's main intent and the rest go
        // in as initial intents. With exactly one, that intent is returned without a chooser. With
        // none, the result is null.
        if ( chooserIntents.size() > 1) {
            result = Intent.createChooser(chooserIntents.remove(chooserIntents.size() - 1), title);
            result.putExtra(Intent.EXTRA_INITIAL_INTENTS, chooserIntents.toArray(new Parcelable[] {}));
        } else if ( chooserIntents.size() == 1) {
            result = chooserIntents.get(0);
        }

        return result;
    }
    
    /**
     * Create intent for recording sound. See {@link MediaStore}
     * 
     * @param allowTaking enable recorder
     * @param allowPicking enable picker
     * @param context to use
     * @param title for intent chooser
     * @param targetFile for capturing to file (optional)
     * @return intent which chooser will present to user
     */
    public static Intent createSoundRecordIntent(Boolean allowTaking, Boolean allowPicking, Context context, String title, final File targetFile) {
    		return createPickOrCaptureIntent(allowTaking, allowPicking, MediaStore.Audio.Media.RECORD_SOUND_ACTION, context, title, targetFile);
    }
    
    /**
     * Create intent for picking or taking picture. See {@link MediaStore}
     * 
     * @param allowTaking enable camera
     * @param allowPicking enable picker
     * @param context to use
     * @param title for intent chooser
     * @param targetFile for capturing to file (optional)
     * @return intent which chooser will present to user
     */
    public static Intent createImageCaptureIntent(Boolean allowTaking, Boolean allowPicking, Context context, String title, final File targetFile) {
    		return createPickOrCaptureIntent(allowTaking, allowPicking, MediaStore.ACTION_IMAGE_CAPTURE, context, title, targetFile);
    }

    /**
     * Create intent for picking or taking video. See {@link MediaStore}
     * 
     * @param allowTaking enable camera
     * @param allowPicking enable picker
     * @param context to use
     * @param title for intent chooser
     * @param targetFile for capturing to file (optional)
     * @return intent which chooser will present to user
     */
    public static Intent createVideoCaptureIntent(Boolean allowTaking, Boolean allowPicking, Context context, String title, final File targetFile) {
    		return createPickOrCaptureIntent(allowTaking, allowPicking, MediaStore.ACTION_VIDEO_CAPTURE, context, title, targetFile);
    }

	/**
	 * One copy of the intent is made per resolving package, each pinned with setPackage, so every
	 * app appears as its own chooser entry. The given list is changed in place and also returned.
	 */
	private static List<Intent> addResolvedIntents(Context context, List<Intent> toAdd, Intent pickIntent) {
		final List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(pickIntent, 0);
		for (final ResolveInfo res : resolveInfos) {
			final String packageName = res.activityInfo.packageName;
			final Intent resolvedIntent = new Intent(pickIntent);
			resolvedIntent.setPackage(packageName);
			toAdd.add(resolvedIntent);
		}
		return toAdd;
	}

    /**
     * Write string to file.
     * 
     * 
     * @param data
     * @param targetFile
     */
    public static void writeStringToFile(String data, File targetFile) {
        try {
            // Any existing file is removed first, so null data leaves no file at all.
            if (targetFile.exists()) {
                targetFile.delete();
            }
            if ( data != null) {
                targetFile.getParentFile().mkdirs();
                targetFile.createNewFile();
                if ( targetFile.exists()) {
                    java.io.PrintWriter out = new java.io.PrintWriter(targetFile);
                    out.print(data);
                    out.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads file to string.
     * 
     * 
     * @param file
     *            File to open
     * @return string
     */
    public static String readFileAsString(File file) {
        String result = "";
        if ( file != null) {
            try {
                if ( file.exists()) {
                    Scanner scanner = new Scanner(file);
                    scanner.useDelimiter("\\A");
                    result = "";
                    // The delimiter matches only the start of input, so the whole content is read
                    // as one token with its whitespace kept. A missing or null file gives "".
                    while (scanner.hasNext()) {
                        result += scanner.next();
                    }
                    scanner.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Copies the whole stream into the output; both are closed afterwards.
     *
     * @param in to read from
     * @param out to write to
     * @throws IOException on read or write errors
     */
    public static void writeStream(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
        } finally {
            try {
                in.close();
            } finally {
                out.close();
            }
        }
    }

    /**
     * Copies the whole stream into the file, creating its folders; errors are only logged.
     *
     * @param in to read from
     * @param targetFile to write to
     */
    public static void streamToFile(InputStream in, File targetFile) {
        try {
            File parent = targetFile.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            writeStream(in, new FileOutputStream(targetFile));
        } catch (IOException e) {
            Log.e("AppHelper.streamToFile", "Could not write " + targetFile, e);
        }
    }

    /**
     * @return true if the touch event is a movement, so that it belongs to a swipe
     */
    public static boolean hasMoved(MotionEvent event) {
        return event.getActionMasked() == MotionEvent.ACTION_MOVE;
    }

    /**
     * Scrolls the view smoothly back to its top after the given delay.
     */
    public static void scrollToTop(final ScrollView view, int delayMs) {
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.smoothScrollTo(0, 0);
            }
        }, delayMs);
    }

    /**
     * Shows the additional infos of a POI as a list of "label: description" lines.
     */
    public static void showAdditionalInfoDialog(List<AdditionalInfo> infos, Activity activity) {
        StringBuilder text = new StringBuilder();
        for (AdditionalInfo info : infos) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(info.getLabel()).append(": ").append(info.getDescription());
        }
        AlertDialog.Builder builder = createAlertDialogBuilder(activity);
        builder.setMessage(text.toString());
        builder.setPositiveButton(getStringRes(StringResources.ok), null);
        builder.show();
    }

    /**
     * Save {@link Bitmap} to file.
     * 
     * 
     * @param bitmap to save
     * @param targetFile to save to
     */
    public static void saveBitmapToFile(Bitmap bitmap, File targetFile) {
        try {
            // As with text, a null bitmap deletes the target and writes nothing.
            if (targetFile.exists()) {
                targetFile.delete();
            }
            if ( bitmap != null) {
                targetFile.getParentFile().mkdirs();
                targetFile.createNewFile();
                FileOutputStream out = new FileOutputStream(targetFile);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Load {@link Bitmap} from file
     * 
     * 
     * @param sourceFile from which to read
     * @param maxWidth
     * @param maxHeight
     * @return scaled bitmap or null
     */
    public static Bitmap loadBitmap(File sourceFile, int maxWidth, int maxHeight) {
        Bitmap result = null;
        if ( sourceFile != null && sourceFile.exists()) {
            result = decodeFileScaled(sourceFile, maxWidth, maxHeight, true);
        }
        return result;
    }

    /**
     * Check whether a picture has rotation info. If file is not found handle it as if it doesn't have.
     * 
     * @param picFile to check
     * @return tells whether exif data exist with respect to rotation 
     */
    public static boolean hasExifRotation(File picFile) {
    		int rotationInfo = getPictureOrientation(picFile);
    		// Only UNDEFINED and NORMAL count as "no rotation". A file that can't be read gives
    		// NORMAL from getPictureOrientation and so also returns false.
    		return (rotationInfo == ExifInterface.ORIENTATION_UNDEFINED
							|| rotationInfo == ExifInterface.ORIENTATION_NORMAL) ? false : true;
    }

	/**
	 * @param picFile to check for
	 * @return rotation code or ORIENTATION_NORMAL in case of errors</br>
	 * see {@link ExifInterface}.<code>ORIENTATION_<i>*</i></code> values for possible return values
	 */
	public static int getPictureOrientation(File picFile) {
		// NORMAL is kept as the result when ExifInterface throws. A readable file without the tag
		// instead gives UNDEFINED.
		int rotation = ExifInterface.ORIENTATION_NORMAL;
		try {
			// retrieve pending orientation
			ExifInterface exifInfo = new ExifInterface(picFile.getAbsolutePath());
			rotation = exifInfo.getAttributeInt(ExifInterface.TAG_ORIENTATION,
										ExifInterface.ORIENTATION_UNDEFINED);
			if (rotation != ExifInterface.ORIENTATION_NORMAL){
				Log.d("getPictureRotation()", "Found rotation in picture " + picFile.getAbsolutePath() + ": " + rotation);	
			}else{
				Log.d("getPictureRotation()", "Found undefined rotation in picture " + picFile.getAbsolutePath());
			}
		} catch (Exception e) {
			Log.d("getPictureOrientation", "No exif information found in image " +
					(picFile != null ? picFile.getAbsolutePath(): " null"));
		}
		return rotation;
	}

	/**
	 * @param picFile to check for
	 * @return rotation in degrees
	 */
	public static int getPictureRotationDegrees(File picFile) {
		return exifOrientationToDegrees(getPictureOrientation(picFile));
	}

	/**
	 * @param rotation exif orientation code
	 * @return rotation in degrees
	 */
	public static int exifOrientationToDegrees(int rotation) {
		// Codes that flip the image map to the rotation they share with a non-flipped code; for
		// example, TRANSPOSE counts as 90. Any code outside the listed ones, including UNDEFINED,
		// is treated as 90 degrees.
		int rotationInDegrees = 0;
		switch (rotation) {
			case ExifInterface.ORIENTATION_NORMAL: 
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: rotationInDegrees = 0; break;
			case ExifInterface.ORIENTATION_ROTATE_90: rotationInDegrees = 90; break;
			case ExifInterface.ORIENTATION_ROTATE_180: rotationInDegrees = 180; break;
			// A 270 orientation is given as -90, which is the same rotation in the other
			// direction.
			case ExifInterface.ORIENTATION_ROTATE_270: rotationInDegrees = -90; break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL: rotationInDegrees = 180; break;
			case ExifInterface.ORIENTATION_TRANSPOSE: rotationInDegrees = 90; break;
			case ExifInterface.ORIENTATION_TRANSVERSE: rotationInDegrees = -90; break;
			default:
				// no rotation info found, assume 90 degrees
				rotationInDegrees = 90;
		}
		return rotationInDegrees;
	}

	/**
	 * Rotates bitmap according to given rotateByCode
	 *  
	 * @param bmp to rotate
	 * @param rotateByCode exif orientation code
	 * @return rotated bitmap or <code>null</code> in case of errors
	 */
	public static Bitmap rotateBitmap(Bitmap bmp, int rotateByCode) {
		// NORMAL and any unlisted code return the given bitmap unchanged. Only the listed codes
		// build a new bitmap.
		Log.d("AndroidTaskProvider", "Orienting picture by "+rotateByCode);
		Matrix matrix = new Matrix();
		
		//Mirroring
		switch (rotateByCode) {
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				matrix.setScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				matrix.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_TRANSPOSE:
				matrix.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_TRANSVERSE:
				matrix.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				break;
			case ExifInterface.ORIENTATION_NORMAL:
			default:
				// no rotation needed
				return bmp;
		}
		try{
			matrix.setRotate(exifOrientationToDegrees(rotateByCode));
			bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		}catch(OutOfMemoryError oom){
			oom.printStackTrace();
			bmp = null;
		}
		return bmp;
	}

	/**
	 * Fixes picture rotation by comparing with image exif data
	 * 
	 * @param picFile to "correct" rotation
	 * @return original file
	 */
	public static File fixPictureRotation(File picFile) {
		if (AppHelper.hasExifRotation(picFile)) {
			/* rotate bitmap */

			// create option to scale if necessary
			BitmapFactory.Options ops = new BitmapFactory.Options();
			// A sample size of 2 halves each dimension, so the rewritten file has a quarter of the
			// original pixels.
			ops.inSampleSize = 2; // reduced resolution to avoid memory problems

			try {
				// load the bitmap from the file
				FileInputStream photoStream = new FileInputStream(picFile);
				Bitmap photoBitmap = BitmapFactory.decodeStream(photoStream, null, ops);

				// retrieve pending orientation
				int rotationInIoMatrix = AppHelper.getPictureOrientation(picFile);

				Bitmap rotatedBitmap = AppHelper.rotateBitmap(photoBitmap, rotationInIoMatrix);

				// The source file is overwritten in place as a JPEG at quality 90, whatever format
				// it had before.
				FileOutputStream fos = new FileOutputStream(picFile);
				rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
				fos.flush();
				fos.close();
			} catch (Exception e) {
				// image could not be "rotated". Info will stay and leave it up
				// to image viewers to handle correctly
				Log.d("AndroidTaskProvider", "Error rotating picture " + picFile.getAbsolutePath(), e);
			}
		}
		return picFile;
	}
    
    /**
     * Load a bitmap from bytes, scaled to maximum width and height.
     * 
     * 
     * @param data
     * @param maxWidth
     * @param maxHeight
     * @return Bitmap
     */
    private static Bitmap decodeBytesScaled(byte[] data, int maxWidth, int maxHeight, boolean shouldScale) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The first pass only fills outWidth and outHeight and returns no bitmap. The same options
        // object is then reused for the real decode.
        BitmapFactory.decodeByteArray(data, 0, data.length, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight);

        // Decode bitmap with inSampleSize set
        int[] explicitSize = calculateTargetSize(options, maxWidth, maxHeight, shouldScale);
        options.inJustDecodeBounds = false;
        Bitmap scaledBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (scaledBitmap == null) {
            return null;
        }
        // The sampled decode is scaled again to the exact target size, so inSampleSize only limits
        // memory use and does not decide the final size.
        Bitmap returnBitmap = Bitmap.createScaledBitmap(scaledBitmap, explicitSize[0], explicitSize[1], true);
        return returnBitmap;
    }
    
    /**
     * Decode bitmap from resource ID and scale it if necessary.
     * 
     * 
     * @param resourceId
     * @param maxWidth
     * @param maxHeight
     * @param shouldScale whether bitmap may be scaled up and down.
     * @return scaled bitmap if necessary
     */
    private static Bitmap decodeResourceScaled(int resourceId, int maxWidth, int maxHeight, boolean shouldScale) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(instance.context.getResources(), resourceId, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight);

        // Decode bitmap with inSampleSize set
        int[] explicitSize = calculateTargetSize(options, maxWidth, maxHeight, shouldScale);

        options.inJustDecodeBounds = false;
        Bitmap scaledBitmap = BitmapFactory.decodeResource(instance.context.getResources(), resourceId, options);
        if ( scaledBitmap != null) {
            Bitmap returnBitmap = Bitmap.createScaledBitmap(scaledBitmap, explicitSize[0], explicitSize[1], true);
            return returnBitmap;
        } else {
            return null;
        }
    }
    
    /**
     * Return scaled bitmap from source file, oriented by its exif data.
     * 
     * 
     * @param sourceFile path to scale from
     * @param maxWidth
     * @param maxHeight
     * @return scaled bitmap
     */
    public static Bitmap decodeFileScaled(File sourceFile, int maxWidth, int maxHeight, boolean shouldScale) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The file is decoded twice and its EXIF data read once. A file replaced between these
        // reads can give mismatched sizes.
        BitmapFactory.decodeFile(sourceFile.toString(), options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight);

        // Decode bitmap with inSampleSize set
        int[] explicitSize = calculateTargetSize(options, maxWidth, maxHeight, shouldScale);
        
        options.inJustDecodeBounds = false;
        Bitmap scaledBitmap = BitmapFactory.decodeFile(sourceFile.toString(), options);
        Bitmap returnBitmap = null;
        if ( scaledBitmap != null) {
            returnBitmap = Bitmap.createScaledBitmap(scaledBitmap, explicitSize[0], explicitSize[1], true);
        }
        if (returnBitmap !=null) {
            // Rotation is applied after scaling. For 90 and 270 degree codes, the returned width
            // and height are swapped relative to the target size.
            returnBitmap = rotateBitmap(returnBitmap, AppHelper.getPictureOrientation(sourceFile));
        }
        return returnBitmap;
    }

    /**
     * Get a {@link Bitmap} from stream, scale it if necessary
     * 
     * 
     * @param maxWidth
     * @param maxHeight
     * @param shouldScale whether bitmap may be scaled up and down.
     * @return scaled Bitmap or null
     */
    public static Bitmap getStreamBitmap(InputStream iStream, int maxWidth, int maxHeight, boolean shouldScale) {
        Bitmap bitmap = AppHelper.isReady() ? decodeStreamScaled(iStream, maxWidth, maxHeight, shouldScale) : null;
        return bitmap;
    }
    
    /**
     * Scale from {@link InputStream}
     * 
     * @param iStream
     * @param maxWidth
     * @param maxHeight
     * @param shouldScale
     * @return
     */
    private static Bitmap decodeStreamScaled(InputStream iStream, int maxWidth, int maxHeight, boolean shouldScale) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The stream is read once into memory, so both passes decode the complete data.
        byte[] data;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int len;
            while ((len = iStream.read(chunk)) != -1) {
                buffer.write(chunk, 0, len);
            }
            data = buffer.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        BitmapFactory.decodeStream(new ByteArrayInputStream(data), new Rect(), options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight);

        // Decode bitmap with inSampleSize set
        int[] explicitSize = calculateTargetSize(options, maxWidth, maxHeight, shouldScale);
        
        options.inJustDecodeBounds = false;
        Bitmap scaledBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(data), new Rect(), options);
        if (scaledBitmap == null) {
            return null;
        }
        Bitmap returnBitmap = Bitmap.createScaledBitmap(scaledBitmap, explicitSize[0], explicitSize[1], true);
        return returnBitmap;
    }

    /**
     * Calculate target size from the bounds found in options.
     * Without scaling the size is maxWidth x maxHeight.
     * 
     * @param bmpOptions with decoded bounds
     * @param maxWidth
     * @param maxHeight
     * @param shouldScale whether bitmap may be scaled up and down, keeping its aspect ratio.
     * @return target size
     */
    private static int[] calculateTargetSize(BitmapFactory.Options bmpOptions, int maxWidth, int maxHeight, boolean shouldScale) {
        // Both dimensions come from the bounds-only decode, so they are the source's full size,
        // not the sampled size. The result is the size handed to createScaledBitmap after the
        // sampled decode. Example with shouldScale true, a 1000x800 source and a 512x512 limit:
        // widthScale is 0.512 and heightScale is 0.64. The larger one, 0.64, is chosen, giving
        // 640x512.
        int bitmapHeight = bmpOptions.outHeight;
        int bitmapWidth = bmpOptions.outWidth;
        float heightScale = (float) maxHeight / bitmapHeight;
        float widthScale = (float) maxWidth / bitmapWidth;
        float scale = 1F;
        // The branches are checked in order, and the first match sets the scale. When no branch
        // matches, scale stays 1 and the source size is kept. One such case is an exact match in
        // both dimensions. Example: a 1000x500 source with a 512x512 limit falls in the last
        // branch, so the scale is 512/500 and the result is 1024x512.
        if ( shouldScale) {
            // determine scaling needed
                // fits into one dimension
            if (maxWidth == bitmapWidth && maxHeight > bitmapHeight){
                scale = heightScale;
            }else if (maxHeight == bitmapHeight && maxWidth > bitmapWidth){
                scale = widthScale;
            }
            // larger than both dimensions
            else if (maxWidth < bitmapWidth && maxHeight < bitmapHeight){
                scale = widthScale > heightScale ? widthScale : heightScale;
                // smaller than both dimensions
            }else if (maxWidth > bitmapWidth && maxHeight > bitmapHeight){
                scale = widthScale > heightScale ? widthScale : heightScale;
            }else if (maxWidth > bitmapWidth && maxHeight < bitmapHeight){
                scale = widthScale;
            }else if (maxWidth < bitmapWidth && maxHeight > bitmapHeight){
                scale = heightScale;
            }
        }
        // create result targetSize
        int targetSize[] = new int[2];
        // Without shouldScale, each dimension is multiplied by its own ratio, so the result is
        // about maxWidth x maxHeight and the aspect ratio is not kept. The float product is
        // truncated, so a ratio like 512/3 times 3 can come out one pixel short.
        targetSize[0] = (int) (bitmapWidth * (shouldScale ? scale : widthScale > 0 ? widthScale : 1));
        targetSize[1] = (int) (bitmapHeight * (shouldScale ? scale : heightScale > 0 ? heightScale : 1));
        return targetSize;
    }
    
    /**
     * sample bitmap, with prevention from excessive memory usage
     * 
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int maxWidth, int maxHeight) {
        // Raw height and width of image
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        // Example of a source larger than the limit: 2000x1000 with a 512x512 limit gives
        // widthRatio round(3.9)=4 and heightRatio round(1.95)=2. The smaller value, 2, is used, so
        // the decode is 1000x500 and stays at least as large as the limit in one dimension.
        if (height > maxHeight || width > maxWidth) {
            // Calculate ratios of height and width to requested height and width
            int heightRatio = Math.round((float) height / (float) maxHeight);
            int widthRatio = Math.round((float) width / (float) maxWidth);

            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = heightRatio >= widthRatio ? widthRatio : heightRatio;
        } else if (height < maxHeight && width < maxWidth){
            // Calculate ratios of height and width to requested height and
            // width, and use the largest.
            int heightRatio = Math.round((float) height / (float) maxHeight);
            int widthRatio = Math.round((float) width / (float) maxWidth);

            inSampleSize = heightRatio <= widthRatio ? widthRatio : heightRatio;
        }
        return inSampleSize;
    }

    /**
     * Set color saturation of paint.
     * 
     * 
     * @param saturation
     *            (0-1, 0 return grayscale, 1 return fully saturated)
     * @param colorChanger
     */
    public static void setPaintSaturation(double saturation, Paint colorChanger) {
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation((float) saturation);
        colorChanger.setColorFilter(new ColorMatrixColorFilter(cm));
    }

    /**
     * Change lightness of color in paint.
     * 
     * 
     * @param lightness
     * @param colorChanger
     * @return the given paint with changed lightness
     */
    public static Paint adjustPaintLightness(double lightness, Paint colorChanger) {
        colorChanger.setColor(adjustColorLightness(lightness, colorChanger.getColor()));
        return colorChanger;
    }

    /**
     * Change lightness of given color.
     * 
     * 
     * @param lightness
     * @param color
     * @return new color with changed lightness
     */
    public static int adjustColorLightness(double lightness, int color) {
        // Only the lightness component is replaced, and lightness must be in 0..1. Example: red
        // with lightness 0.25 gives about 0xFF800000.
        float[] hsv = new float[3];
        rgbToHsv(color, hsv);
        hsv[2] = (float) lightness;
        return hsvToRgb(hsv);
    }

    /**
     * Format the given distance to either m or km.
     * 
     * 
     * @param distance
     *            in m
     * @return formatted distance
     */
    public static String formatDistance(double distance) {
        String result = null;
        if ( distance >= 1000) {
            // Kilometres are truncated to one decimal place. Example: 1234 m gives 1.2 km and
            // 999.9 m gives 999 m.
            result = (int) (distance / 100) * 1D / 10D + " km";
        } else {
            result = (int) distance + " m";
        }
        return result;
    }

    /**
     * Tells whether helper is prepared for use.
     * 
     * 
     * @return true if context was set
     */
    synchronized static boolean isReady() {
        // This is synchronized on the class, but the fields it reads are set in init without that
        // lock.
        return instance != null && instance.context != null;
    }

    /**
     * Retrieve String resource with given ID.
     * 
     * 
     * @param stringId
     *            to look for
     * @return String with id
     */
    public static String getStringById(int stringId) {
        return AppHelper.isReady() ? instance.context.getString(stringId) : "";
    }

    public static int getColorRes(int res) {
        // When not ready this returns -1, which is also the color white with full alpha.
        return AppHelper.isReady() ? instance.context.getResources().getColor(res) : -1;
    }

    public static float getDimensionRes(int res) {
        return AppHelper.isReady() ? instance.context.getResources().getDimension(res) : -1f;
    }

    /**
     * Get resource for given res-ID.
     * 
     * 
     * @param res
     * @return Drawable
     */
    public static Drawable getDrawableRes(int res) {
        return AppHelper.isReady() ? instance.context.getResources().getDrawable(res) : null;
    }

    /**
     * Get Handler for UI access.
     * 
     * 
     * @return UI handler
     */
    public static Handler getUiHandler() {
        return uiHandler;
    }

    /**
     * Run a task on current ui thread.
     * 
     * 
     * @param runnable
     *            to be performed on ui thread
     */
    public static void runOnUiThread(Runnable runnable) {
        if ( AppHelper.isReady()) {
            instance.context.runOnUiThread(runnable);
        }
    }

    /**
     * Run a task, which can be performed whenever there are resources left.
     * 
     * 
     * @param runnable
     *            to be performed on low prio
     */
    public static void runUnimportantTask(Runnable runnable) {
        // Pools are created lazily on first use with fixed sizes of 10 and 20 threads. Tasks
        // beyond that wait in the pool's queue.
        if ( unimportantTaskThreadPool == null) {
            unimportantTaskThreadPool = Executors.newFixedThreadPool(10);
        }
        unimportantTaskThreadPool.execute(runnable);
    }

    /**
     * Run a task in the background.
     * 
     * 
     * @param runnable
     *            to be performed in background
     */
    public static void runBackgroundTask(Runnable runnable) {
        if ( taskThreadPool == null) {
            taskThreadPool = Executors.newFixedThreadPool(20);
        }
        taskThreadPool.execute(runnable);
    }

    /**
     * Stops background tasks, notification and text to speech and deletes temp files.
     */
    public static synchronized void shutdownThreads() {
        if ( taskThreadPool != null) {
            // shutdownNow interrupts running tasks and drops queued ones. The field is nulled so
            // the next runBackgroundTask builds a fresh pool.
            taskThreadPool.shutdownNow();
            taskThreadPool = null;
        }
        if ( notificationManager != null) {
            notificationManager.cancel(BELTAVIO_ID);
        }
        if ( textToSpeechEngine != null) {
            textToSpeechEngine.shutdown();
        }
        // Temp files registered through createTempFile are deleted here and the list is emptied,
        // so a second shutdown deletes nothing.
        if (tempFilesToDeleteOnExit != null) {
            for (File temp : tempFilesToDeleteOnExit) {
                temp.delete();
            }
            tempFilesToDeleteOnExit.clear();
        }
    }

    /**
     * Returns a new id from the second counter, on each call another one (menu ids).
     */
    public static int nextAlternateId() {
        return IdGenerator.nextAlternateId();
    }

    /**
     * Returns a new id, on each call another one (request codes and action ids).
     */
    public static int nextId() {
        return IdGenerator.nextId();
    }

    public static BluetoothAdapter getBluetoothAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Enable or disable bluetooth adapter with best effort. That is to check whether requested state is already set and
     * to check for <code>null</code> of adapter.
     * 
     * @param enable - <code>false</code> to turn bluetooth off, <code>true</code> to turn on
     * @return <code>true</code> if no call was made to change state of adapter or if the call was successfully made. <code>false</code>
     *              if adapter is <code>null</code> or the call to change the state failed.
     */
    public static boolean setBluetoothEnabled(boolean enable) {
        BluetoothAdapter btAdapter = getBluetoothAdapter();
        boolean touchedAdapterState= true;
        if (btAdapter != null) {
            // The result is true when the adapter is already in the requested state, and false
            // only for a missing adapter or a refused enable or disable call.
            boolean currentlyOn = btAdapter != null ? btAdapter.isEnabled() : false;
            if (enable && !currentlyOn) {
                touchedAdapterState = btAdapter.enable();
            } else if (!enable && currentlyOn) {
                touchedAdapterState = btAdapter.disable();
            }
        } else {
            touchedAdapterState = false;
        }
        return touchedAdapterState;
    }
    /**
     * Checks whether the Android Device has Bluetooth 4.0 LE (Low Energy) properties.
     * 
     */
    public static boolean hasBluetoothLe() {
        // Only API levels above 18 are checked for the feature; older ones always give false.
        return android.os.Build.VERSION.SDK_INT > 18 && AppHelper.isReady()
                                    ? instance.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) : false;
    }

    /**
     * Log extras of {@link Intent}.
     * 
     * 
     * @param intent
     * @param iTag
     */
    public static void logIntent(Intent intent, String iTag) {
        Log.d(iTag, "action: " + intent.getAction());
        Log.d(iTag, "component: " + intent.getComponent());
        Bundle extras = intent.getExtras();
        if ( extras != null) {
            for (String key : extras.keySet()) {
                // Extras are logged at verbose level, while the other lines use debug.
                Log.v(iTag, "key [" + key + "]: " + extras.get(key));
            }
        } else {
            Log.d(iTag, "no extras");
        }
    }

    /**
     * Check the external storage state.
     * 
     * @return
     */
    public static boolean checkExternalStorage() {
        boolean state = true;
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        String storageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(storageState)){
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)){
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            // to know is we can neither read nor write
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }

        // Read-only media also counts as unavailable here and shows the toast.
        if (!mExternalStorageAvailable || !mExternalStorageWriteable) {
            AppHelper.showToast(AppHelper.getStringRes(StringResources.external_storage_not_available));
        }

        state = (mExternalStorageAvailable && mExternalStorageWriteable) ? true : false;
        return state;
    }

    public static boolean isExternalStorageRemovable() {
        // Before Gingerbread the storage is assumed to be removable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return Environment.isExternalStorageRemovable();
        }
        return true;
    }

    public static File getExternalCacheDir(Context context) {
        if (AppHelper.isExternalCacheSupported()){
            return context.getExternalCacheDir();
        }

        // Before Froyo we need to construct the external cache dir ourselves
        final String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
        return new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
    }

    public static boolean isExternalCacheSupported() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) ? true : false;
    }
    
    /**
     * Get store-path for Idb-User-Data
     * 
     * @return path
     */
    public static String getDataStoreDir() {
        String legacyDataDirPath = ConfigRegistry.getConfig("General").getProperty("data_store_dir", "Userdata");
        return legacyDataDirPath;
    }

    /**
     * Retrieve usable space in given directory
     * @param dir to use
     * @return usable space in bytes
     */
    public static long getUsableSpace(File dir) {
        long freeSpaceInBytes = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            freeSpaceInBytes = dir.getUsableSpace();
        } else {
            StatFs stats = new StatFs(dir.getPath());
            long blockSize = stats.getBlockSize();
            // The block count and block size multiply as long, so large volumes don't overflow.
            freeSpaceInBytes = stats.getAvailableBlocks() * blockSize;
        }
        return freeSpaceInBytes;
    }

    /**
     * Create temp file in external cache directory. The file is deleted on shutdown.
     * 
     * ATTENTION! This method does NOT CREATE THE FILE itself!
     * @param pfx for filename
     * @param ext for filename
     * @return new temp file in cache, possibly <code>null</code> in case of error
     */
    public static File createTempFile(String pfx, String ext) {
        File tempFile = null;
        try {
            File cacheDir = getExternalCacheDir(AppHelper.getContext());
            // Example: "photo" and "jpg" give "photo.jpg" in the external cache. The same prefix
            // and extension always give the same file, and it is added to the delete list again on
            // each call.
            String tmpFileName = pfx+"."+ext;
            tempFile = new File(cacheDir,  tmpFileName);
            
            // keep track of temp-files
            if (tempFilesToDeleteOnExit == null) {
                tempFilesToDeleteOnExit = new ArrayList<File>();
            }
            tempFilesToDeleteOnExit.add(tempFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tempFile;
    }

    /**
     * Retrieve memory class (from {@link ActivityManager})
     * @param context for easy access of {@link ActivityManager}
     * @return
     */
    public static int getMemoryClass(Context context) {
    	return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
    }
	
	/**
	 * Run GC.
	 */
	public static void forceGc() {
        System.gc();
	}
	
	public static int getScreenWidthPixels() {
	    return getDisplayMetrics().widthPixels;
	}
	
	public static int getScreenHeightPixels() {
        return getDisplayMetrics().heightPixels;
    }
	
	private static DisplayMetrics getDisplayMetrics() {
	    // The metrics are read once and kept, so later rotation or size changes are not seen.
	    if (displayMetrics == null) {
	        displayMetrics = new DisplayMetrics();
	        WindowManager w = ((WindowManager) AppHelper.getContext().getSystemService(Context.WINDOW_SERVICE));
	        w.getDefaultDisplay().getMetrics(displayMetrics);
	    }
        return displayMetrics;
	}
	
	/**
	 * This method converts density independent pixels into device specific pixels.
	 * 
	 * @param pxs The number of density independent pixels that should be converted.
	 * @return An int value of device pixels, rounded
	 */
	public static int dpToPx(int pxs){
		// Example: density 2.0 and 10 gives 20.5, which truncates to 20. When the helper isn't
		// ready, the density is -1 and the result is negative.
		float density = AppHelper.isReady() ? getDisplayMetrics().density : -1;
		return (int) (pxs * density + 0.5f);
	}

    /**
     * Get current timestamp
     * @return
     */
    public static String getCurrentTimestamp() {
        return formatTimestamp((Date) null);
    }

    /**
     * Get timestamp formatted "yyyyMMdd-HH-mm-ss"
     * @param ts to format, <code>null</code> for now
     * @return formatted timestamp
     */
    public static String formatTimestamp(Date ts) {
        // Example: 5 March 2021 14:07:09 formats as "20210305-14-07-09". The pattern sorts
        // correctly as text.
        String dateFormat = "yyyyMMdd-HH-mm-ss";
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        ts = ts == null ? Calendar.getInstance().getTime() : ts;
        String formatted = formatter.format(ts);
        return formatted;
    }
    
    /**
     * Parse timestamp 
     * @param timestamp 
     * @return date
     */
    public static Date parseTimestamp(String timestamp) {
        String datePattern = "yyyyMMdd-HH-mm-ss";
        SimpleDateFormat formatter = new SimpleDateFormat(datePattern);
        Date tSDate = null;
        try {
            // This is the inverse of formatTimestamp. A mismatching string gives null. A null
            // timestamp throws, since only ParseException is caught.
            tSDate = formatter.parse(timestamp);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return tSDate;
    }

	/**
	 * @param embeddedText
	 * @return
	 */
	public static boolean isEmptyText(String embeddedText) {
		// Text counts as empty only if its raw markup is under 100 characters and nothing but
		// whitespace remains after the tags are stripped.
		return embeddedText.length() < 100 && getHtmlTextLength(embeddedText) <= 0;
	}

	/**
	 * Strip off tags and check length
	 * @param someText
	 * @return
	 */
	public static int getHtmlTextLength(String someText) {
		//Remove tags
		return ((SpannableStringBuilder)Html.fromHtml(someText)).toString().trim().length();
	}

	/**
	 * Format given date
	 * @param timeStamp
	 * @return
	 */
	public static String formatLocalTimestamp(Date timeStamp) {
		String localFormattedTimeStamp = "";
		try {
			localFormattedTimeStamp = new SimpleDateFormat("dd.MM.yyyy'@'HH:mm", Locale.getDefault()).format(timeStamp);
		} catch (Exception e) {
			Log.e("localFormattedTimeStamp", "Error formatting "+timeStamp, e);
		}
		return localFormattedTimeStamp;
	}

    /**
     * Hides the keyboard of the currently focused view
     */
    public static void hideKeyboard() {

        // This needs the context to be an Activity; any other context throws ClassCastException.
        View currentlyFocusedView = ((Activity) getContext()).getCurrentFocus();
        if (currentlyFocusedView != null) {
            hideSoftInput(currentlyFocusedView);
        }
    }
	public static void hideSoftInput(View currentlyFocusedView) {
		if (isReady() && currentlyFocusedView != null) {
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(currentlyFocusedView.getWindowToken(), 0);
		}
	}

	public static void showSoftInput(View currentlyFocusedView) {
		if (isReady()) {
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(currentlyFocusedView, 0);
		}
	}

    
    public static void initTextToSpeech(final String text) {
        // Any running engine is shut down before a new one is made, so only one engine speaks.
        if ( textToSpeechEngine != null) {
            textToSpeechEngine.shutdown();
        }
        if ( AppHelper.isReady()) {
            textToSpeechEngine = new TextToSpeech(AppHelper.getContext(), new TextToSpeech.OnInitListener() {

                @Override
                public void onInit(int status) {
                    Log.i("init textToSpeechEngine", "status " + status);
                    // The text is spoken once, when the engine reports in, whatever the status
                    // value is.
                    textToSpeechEngine.speak(text, TextToSpeech.QUEUE_ADD, null);
                }
            });            
        }
    }

    
	/**
	 * Check whether current OS version is pre FRoYo
	 * @return
	 */
	public static boolean isPreFroyo() {
		return android.os.Build.VERSION.SDK_INT < 8;
	}
	
	/**
	 * Fade-in view 
	 * @param v
	 */
	public static void showViewDelayed(final View v) {
		// The view is made visible at once. The fade starts 200 ms later, so the view can appear
		// without animation for that time.
		v.setVisibility(View.VISIBLE);
		// slight delay for fade in animation to start
		v.postDelayed(new Runnable() {
			public void run() {
				v.startAnimation(AnimationUtils.loadAnimation(AppHelper.getContext(), android.R.anim.fade_in));
				v.setVisibility(View.VISIBLE);
			}
		}, 200);
		
	}

	/**
	 * Sets view visibility to either INVISIBLE or VISIBLE
	 * 
	 * @param viewToHide
	 */
	public static void setViewVisibleOnUi(final View viewToHide, final boolean turnVisible) {
		AppHelper.runOnUiThread(new Runnable() {
			public void run() {
				viewToHide.setVisibility(turnVisible ? View.VISIBLE : View.INVISIBLE);
			}
		});
	}

    /**
     * Retrieve boolean preference with specific key. This will return null if nothing was registered with the given key.
     * @param key to look for
     * @return value or null
     */
    public static Boolean getBooleanPref(Preferences.Keys key) {
    	Boolean result = null;
    	if (isReady()) {
    		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(instance.context);
    		// A missing key returns null instead of false, so callers can tell an unset value from
    		// false.
    		if (pref.contains(key.toString())) {
    			result = pref.getBoolean(key.toString(), false);
    		}
    	}
    	return result;
    }

    /**
     * Set boolean preference with specific key.
     * @param key to look for
     * @param value to set
     */
    public static void setBooleanPref(Preferences.Keys key, boolean value) {
    	if (isReady()) {
    		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(instance.context);
    		final SharedPreferences.Editor edit = preferences.edit();
    		edit.putBoolean(key.toString(), value);
    		// commit writes synchronously and blocks the calling thread until the value is stored.
    		edit.commit();
    	}
    }

    /**
     * Retrieve float preference with specific key. This will return null if nothing was registered with the given key.
     * @param key to look for
     * @return value or null
     */
    public static Float getFloatPref(Preferences.Keys key) {
    	Float result = null;
    	if (isReady()) {
    		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(instance.context);
    		if (pref.contains(key.toString())) {
    			// NaN is only a placeholder; the key is known to exist at this point.
    			result = pref.getFloat(key.toString(), Float.NaN);
    		}
    	}
    	return result;
    }

    /**
     * Set float preference with specific key.
     * @param key to look for
     * @param value to set
     */
    public static void setFloatPref(Preferences.Keys key, float value) {
    	if (isReady()) {
    		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(instance.context);
    		final SharedPreferences.Editor edit = preferences.edit();
    		edit.putFloat(key.toString(), value);
    		edit.commit();
    	}
    }

    /**
     * Retrieve string preference with specific key.
     * @param key to look for
     * @return value
     */
    public static String getStringPref(Preferences.Keys key) {
        return getStringPreference(key.toString());
    }

    /**
     * Retrieve string preference with specific key.
     * @param key to look for
     * @return value
     */
    public static String getStringPreference(String key) {
        return isReady() ? PreferenceManager.getDefaultSharedPreferences(instance.context).getString(key, null) : null;
    }

    /**
     * Set string preference with specific key.
     * @param key to look for
     * @param value to set
     */
    public static void setStringPref(Preferences.Keys key, String value) {
        putStringPreference(key.toString(), value);
    }

    /**
     * Set string preference with specific key.
     * @param key to look for
     * @param value to set
     */
    public static void putStringPreference(String key, String value) {
        if (isReady()) {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(instance.context);
            final SharedPreferences.Editor edit = preferences.edit();
            edit.putString(key, value);
            edit.commit();
        }
    }

    /**
     * The result is hue, saturation and lightness (HSL), even though the slots are named h, s and
     * v. Hue is in degrees 0..360, and saturation and lightness are in 0..1. Example: 0xFFFF0000
     * gives h=0, s=1 and lightness 0.5. Alpha is ignored.
     */
    private static void rgbToHsv(int rgb, float[] hsv) {
        float h = 0;
        float s = 0;
        float v = 0;

        float r = Color.red(rgb);
        float g = Color.green(rgb);
        float b = Color.blue(rgb);

        float rn = ((rgb & 0xFF0000) >> 16) / 255f;
        float gn = ((rgb & 0xFF00) >> 8) / 255f;
        float bn = (rgb & 0xFF) / 255f;

        float max = Math.max(Math.max(rn, gn), bn);
        float min = Math.min(Math.min(rn, gn), bn);
        float d = max - min;

        h = (d == 0) ? 0 : ((max == rn) ? ((gn - bn) / d)
                                                    + ((gn < bn) ? 6 : 0) : ((max == gn) ? ((bn - rn) / d) + 2 : ((rn - gn) / d) + 4));
        h *= 60;
        v = (min + max) * 0.5f; // lightness
        // The d == 0 check covers grays. Without it, white or black would divide by zero, because
        // 1-|2v-1| is 0 at lightness 0 or 1.
        s = (d == 0) ? 0 : d / (1 - Math.abs(2 * v - 1));

        hsv[0] = h;
        hsv[1] = s;
        hsv[2] = v;
    }

    /**
     * This is the inverse of rgbToHsv and expects the same HSL ranges. Color.rgb always yields an
     * opaque color, so any alpha in the input color is lost.
     */
    private static int hsvToRgb(float[] hsv) {
        float r = 0;
        float g = 0;
        float b = 0;

        float h = hsv[0];
        float s = hsv[1];
        float v = hsv[2];

        float c = (1 - Math.abs(2 * v - 1)) * s;

        h /= 60;

        // The hue sector is reduced mod 2 by hand for h in 0..6. Example: h=5.5 becomes 1.5, so x
        // = (1-0.5)*c.
        float x = (1 - Math.abs((h >= 4 ? h - 4 : h >= 2 ? h - 2 : h) - 1)) * c;

        if (h < 1) {
            r = c;
            g = x;
        } else if (h < 2) {
            r = x;
            g = c;
        } else if (h < 3) {
            g = c;
            b = x;
        } else if (h < 4) {
            g = x;
            b = c;
        } else if (h < 5) {
            r = x;
            b = c;
        } else {
            r = c;
            b = x;
        }

        float m = v - 0.5f * c;

        // Adding 0.5 before the int cast rounds to the nearest channel value. Example: 0.5*255+0.5
        // = 128.
        return Color.rgb((int) ((r + m) * 255 + 0.5f), (int) ((g + m) * 255 + 0.5f), (int) ((b + m) * 255 + 0.5f));
    }
    
    /**
     * Gets value of registered value for className and fieldName
     * 
     * @param className
     *            that was registered
     * @param fieldName
     *            that is set
     * @return Object with Value, null if anything goes wrong
     */
    private static Object getStaticField(String className, String fieldName) {
        Object result = null;
        try {
            Field field = Class.forName(className).getDeclaredField(fieldName);
            field.setAccessible(true);
            // A static field ignores the object passed to get, so the Class object here is unused.
            // Any failure returns null.
            result = field.get(Class.forName(className));
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        } catch (NoSuchFieldException ex) {
            ex.printStackTrace();
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * "Replaces" existing value for className and fieldName
     * 
     * @param className
     *            where field was registered
     * @param fieldName
     *            to overwrite
     * @param newValue
     *            for field
     */
    private static void setStaticField(String className, String fieldName, Object newValue) {
        try {

            Field field = Class.forName(className).getDeclaredField(fieldName);
            field.setAccessible(true);
            // For a static field, the first argument of set is ignored.
            field.set(field.get(Class.forName(className)), newValue);
        } catch (NoSuchFieldException ex) {
            ex.printStackTrace();
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        }
    }

	/**
	 * Check whether airplane mode is on.
	 * @param context
	 * @return <code>true</code> if airplane mode is on
	 */
	public static boolean isAirplaneModeOn(Context context) {
		boolean result = true;
		int airplaneModeOn = 0;
		// From API 17 the setting is read from Settings.Global; before that from Settings.System.
		// A missing setting counts as off.
		if (Build.VERSION.SDK_INT >= 17) {
			airplaneModeOn = Settings.Global.getInt(context.getContentResolver(),
				Settings.Global.AIRPLANE_MODE_ON, 0);
			result = airplaneModeOn != 0;
		} else {
			airplaneModeOn = Settings.System.getInt(context.getContentResolver(), 
					Settings.System.AIRPLANE_MODE_ON, 0);
			result = airplaneModeOn != 0;
		}
		return result;
	}

	/**
	 * Check whether SIM is present in phone
	 * @param context
	 * @return <code>true</code> if SIM is present, <code>false</code> if SIM is absent or can't be detected
	 */
	public static boolean hasSim(Context context) {
    	TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    	// Any state other than ABSENT, including UNKNOWN, counts as present.
    	return manager != null && manager.getSimState() != TelephonyManager.SIM_STATE_ABSENT;
	}
	
	/**
	 * Check whether SIM is available and ready in phone
	 * @param context
	 * @return <code>true</code> if SIM is ready, <code>false</code> otherwise ({@link TelephonyManager#SIM_STATE_UNKNOWN} cannot be guaranteed)
	 */
	public static boolean isSimReady(Context context) {
    	TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    	return manager != null && manager.getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	/**
	 * @return <code>true</code> if GPS is enabled. <code>false</code> if
	 *             disabled or no location manager is available.
	 */
	public static boolean isGpsEnabled() {
		LocationManager locMan = getLocationManager();
		return locMan != null ? locMan.isProviderEnabled(LocationManager.GPS_PROVIDER)
			: false;
	}

	public static boolean isNetworkLocationEnabled() {
		LocationManager locMan = getLocationManager();
		return locMan != null ? locMan.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
				: false;
	}

	/**
	 * Open the location source settings.
	 */
	public static void openLocationSettings() {
		if (AppHelper.isReady()) {
			Intent locationSrcIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			AppHelper.getContext().startActivity(locationSrcIntent);			
		}
	}
	
    public static LocationManager getLocationManager() {
		return AppHelper.isReady() ? (LocationManager)AppHelper
				.getContext().getSystemService(Context.LOCATION_SERVICE) : null;
	}


	/**
	 * Validate that the registered expansion files exist.
	 */
	public static boolean areExpansionFilesAvailable() {
	    boolean result = false;
	    Context context = AppHelper.getContext();
	    // Without a context or registered expansion files, this reports available.
	    boolean hasClassesToCheck = context != null && xAPKS != null;
        if (hasClassesToCheck) {
        		result			= true;
        		for (ExpansionFileInfo xf : xAPKS) {
        			String fileName = Helpers.getExpansionAPKFileName(context, xf.isMain, xf.fileVersion);
        			// A size or version of 0 or less counts as present without any check.
        			// Otherwise the file must exist with the exact size in the expansion location,
        			// or be found under the private dir.
        			boolean fileExists = xf.fileSize <= 0 || xf.fileVersion <= 0 || Helpers.doesFileExist(context, fileName, xf.fileSize, false) || hasExpansionFile(context, fileName);
        			result 			&= fileExists;
        		}
        } else {
        		result = true; // no apks to check
        }
        return result;
	}
	
    private static boolean hasExpansionFile(Context context, String apkFileName) {
        boolean result = false;
        File xapkFile = getExpansionFile(apkFileName);
        if (xapkFile.exists()) {
        	// The file only counts when a sibling file starts with its name and ends in the db
        	// extension. Otherwise the file is deleted, so a later check fails fast.
        	File[] listFiles = xapkFile.getParentFile().listFiles();
        	for (File file : listFiles) {
        		String fileName = file.getName();
        		if (fileName.startsWith(apkFileName) && fileName.endsWith(DB_FILE_EXTENSION)) {
        			result = true;
        			break;
        		}
        	}
        	if (!result) {
        		xapkFile.delete();
        	}
        }
		return result;
	}

	public static File getExpansionFile(String apkName) {
        // This is null without a context or registered expansion files. hasExpansionFile calls
        // exists() on it without a null check.
        File expFile = getContext() != null && xAPKS != null ? new File(getExpansionDir(), apkName) : null;
        return expFile;
    }

    public static File getExpansionDir() {
        File expDir = null;
        Context context = getContext();
        if (context != null && xAPKS != null) {
            // getDir creates the private "idb" directory if it is missing.
            expDir = context.getDir("idb", Context.MODE_PRIVATE);
        }
        return expDir;
    }

    public static File getDbIconDir() {
        File dbIconDir = null;
        Context context = getContext();
        if (context != null) {
            dbIconDir = context.getDir("db_icons", Context.MODE_PRIVATE);
        }
        return dbIconDir;
    }

    private static ExpansionFileInfo[] xAPKS = null;
    
    public static void setExpansionFiles (ExpansionFileInfo main, ExpansionFileInfo patch) {
        // The order is fixed: index 0 is main and index 1 is patch, as the getters below expect.
        xAPKS = new ExpansionFileInfo[] {main, patch};
    }

    public static ExpansionFileInfo getMainExpansionFile() {
        return xAPKS != null ? xAPKS[0] : null;
    }

    public static ExpansionFileInfo getPatchExpansionFile() {
        return xAPKS != null ? xAPKS[1]: null;
    }

    /**
     * Overlay second bitmap on first bitmap, centered.
     * @param bitmap
     * @param myOverlayThing
     * @return overlaid bitmap, or the overlay if no base bitmap is given
     */
	public static Bitmap overlayBitmap(Bitmap bitmap, Bitmap myOverlayThing) {
		// Without a base bitmap, the overlay itself is returned, not a copy.
		Bitmap result = myOverlayThing;
		if (bitmap != null) {		
			result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
			Canvas canvas = new Canvas(result);
			canvas.drawBitmap(bitmap, new Matrix(), null);
			if(myOverlayThing != null){
				// The overlay is centered, and its offset never goes below 0. Example: a 100 px
				// base and a 40 px overlay give an offset of 30. An overlay larger than the base
				// is drawn from 0 and cropped.
				canvas.drawBitmap(myOverlayThing, 
						Math.max(bitmap.getWidth() / 2 - myOverlayThing.getWidth() / 2, 0), 
						Math.max( bitmap.getHeight() / 2 - myOverlayThing.getHeight() / 2 , 0), 
						null);
			}
		}
		return result;
	}


    public static String[] getExpansionFilePaths(Context context, int mainVersion, int patchVersion) {
        String packageName = context.getPackageName();
        Vector<String> ret = new Vector<String>();
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Build the full path to the app's expansion files
            File root = Environment.getExternalStorageDirectory();
            // Example for version 3: ".../Android/obb/<package>/main.3.<package>.obb". A version
            // of 0 or less is skipped, as is everything when external storage isn't mounted or the
            // folder is missing.
            File expPath = new File(root.toString() + "/Android/obb/" + packageName);

            // Check that expansion file path exists
            if (expPath.exists()) {
                if ( mainVersion > 0 ) {
                    String strMainPath = expPath + File.separator + "main." + mainVersion + "." + packageName + ".obb";
                    new File(strMainPath);
                    ret.add(strMainPath);
                }
                if ( patchVersion > 0 ) {
                    String strPatchPath = expPath + File.separator + "patch." + patchVersion + "." + packageName + ".obb";
                    new File(strPatchPath);
                    ret.add(strPatchPath);
                }
            }
        }
        String[] retArray = new String[ret.size()];
        ret.toArray(retArray);
        return retArray;
    }

    public static List<File> getExpansionFileList(){
        List<File> expansionFileList = new ArrayList<File>();
        // This needs setExpansionFiles to have run; otherwise the getters return null and reading
        // fileVersion throws.
        String[] fileList = AppHelper.getExpansionFilePaths(AppHelper.getContext(), AppHelper.getMainExpansionFile().fileVersion, AppHelper.getPatchExpansionFile().fileVersion);
        for (String fileName : fileList) {
            expansionFileList.add(new File(fileName));
        }
        return expansionFileList;
    }
    
    private static String BASE64_PUBLIC_KEY = null;

    public static String getPublicKey() {
        return BASE64_PUBLIC_KEY;
    }

    public static void setPublicKey(String publicKey) {
        BASE64_PUBLIC_KEY = publicKey;

    }
}
