/*
 * Drives app startup and manages the database files the app can open. startWithDatabase loads the
 * configuration, starts the database choice from a given name, a permission callback, an expansion
 * download or a selection grid, and then blocks until an initializer thread sees a chosen database
 * and starts the application model. Two lock and flag pairs carry this handshake: setLastUsedDb
 * sets dbReloadRequested under dbSwitchLock to release the initializer, and markStartupComplete
 * sets startupComplete under startupLock to release the blocked caller. The remaining methods copy
 * asset and expansion databases into the expansion directory, list internal, external and local
 * user databases, queue unreadable or duplicate files for quarantine, cache each database's UUID,
 * name and icon, and build the launcher items (ImageRequest) for databases, downloads, links and
 * QR scanning. A progress dialog is shared on the UI thread and counted through pendingOperations.
 */
package com.beltavio.android.backend.backendAccess;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import at.ixdavan.bauinf.comm.InterfaceInfo;
import at.ixdavan.bauinf.comm.NeighborDiscovery;
import at.ixdavan.bauinf.comm.NetworkManager;
import at.ixdavan.bauinf.db.ApplicationSettings;
import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.app.AppBinary;
import at.ixdavan.bauinf.db.app.AppBinaryFunction;
import at.ixdavan.bauinf.db.app.AppText;
import at.ixdavan.bauinf.db.app.AppTextFunction;
import at.ixdavan.bauinf.model.ApplicationModel;
import at.ixdavan.bauinf.utils.ApplicationState;
import at.ixdavan.bauinf.utils.ConfigRegistry;
import at.ixdavan.bauinf.utils.Configuration;

import com.beltavio.android.backend.ArrayResources;
import com.beltavio.android.backend.BackgroundService;
import com.beltavio.android.backend.DrawableResources;
import com.beltavio.android.backend.PositioningActivity;
import com.beltavio.android.backend.RawResources;
import com.beltavio.android.backend.StringResources;
import com.beltavio.android.backend.launchConfiguration.AppActionEntry;
import com.beltavio.android.backend.launchConfiguration.DownloadableDatabase;
import com.beltavio.android.backend.launchConfiguration.IntegratedDatabase;
import com.beltavio.android.backend.launchConfiguration.LaunchConfiguration;
import com.beltavio.android.backend.launchConfiguration.LauncherScreen;
import com.beltavio.android.backend.launchConfiguration.ScreenEntry;
import com.beltavio.android.backend.launchConfiguration.ScreenItem;
import com.beltavio.android.backend.launchConfiguration.WebLink;
import com.beltavio.android.backend.utils.ActivityResultHandler;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.utils.DbDownloader;
import com.beltavio.android.backend.utils.ExpansionFileInfo;
import com.beltavio.android.backend.utils.Preferences;
import com.beltavio.android.backend.utils.PropertiesLoader;
import com.beltavio.android.backend.utils.ResultListener;
import com.beltavio.android.backend.utils.expansionFile.ExpansionFileDownloaderActivity;
import com.beltavio.android.backend.utils.imageloader.FileImageRequest;
import com.beltavio.android.backend.utils.imageloader.ImageRequest;
import com.beltavio.android.backend.utils.imageloader.LoadTarget;
import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.zxing.client.android.CaptureActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * All state is static. Instances are created with new DatabaseManager() only to receive permission
 * and activity results as ResultListener and ActivityResultHandler callbacks.
 */
public class DatabaseManager implements ResultListener, ActivityResultHandler
{
    /**
     * Width and height in pixels of every launcher item bitmap built here. Metadata icons are
     * cached separately at 512 by 512.
     */
    public static final int ICON_SIZE = 250;
    public static final int DEFAULT_ORDER = 0;
    /**
     * A file in the expansion directory whose name ends with this suffix is deleted by
     * deleteUnnecessaryInternalFiles, whether or not it matches an asset or expansion file.
     */
    public static final String LOCK_DB_SUFFIX = ".lock.db";

    private static final boolean DEBUG_ENABLED = false;
    private static final boolean LOG_MEMORY = false;
    /**
     * Because this is true, installDbFromExpansion deletes and recreates an existing target file
     * before it copies, so an expansion database is always copied again rather than reused.
     */
    private static final boolean FORCE_REINSTALL = true;
    private static final int SCHEMA_VERSION = 1;

    private static final String ASSET_DB_FOLDER = "db";
    private static final String LOCAL_USER_FOLDER = "localUserCreated";
    private static final String INVALID_DB_FOLDER = "foundInvalid";
    static final String LOG_TAG = DatabaseManager.class.getSimpleName();
    /**
     * The log4j logger is registered under CadmsDB's class, so its messages appear in that class's
     * category rather than under this class.
     */
    private static final Logger LOGGER = Logger.getLogger(CadmsDB.class);

    // Signals to Intent-based Activtiy callbacks the respective request-code to identify the request
    public static final int REQUEST_EXPANSION_DOWNLOAD = AppHelper.nextId();
    public static final int REQUEST_SCAN_QR = AppHelper.nextId();
    public static final int REQUEST_DB_DOWNLOAD = AppHelper.nextId();
    /**
     * This code is passed as a permission request code, so it comes back through
     * onRequestPermissionsResult, not onActivityResult.
     */
    public static final int REQUEST_CAMERA_PERMISSION = AppHelper.nextId();
    /**
     * When a result with this code arrives in onActivityResult, startup is completed whether or
     * not the result is RESULT_OK.
     */
    public static final int REQUEST_STORAGE_SETTINGS = AppHelper.nextId();

    /**
     * Single progress dialog shared by several methods. It is created and dismissed only inside
     * runnables posted to the UI thread, and it is removed once pendingOperations drops to zero.
     */
    static ProgressDialog progressDialog = null;
    /**
     * Counts the progress operations that are still open. runOnMainThread(true) and
     * validateDbFiles increment it, and their matching steps decrement it. writeStreamToFile
     * dismisses the dialog only while this is zero.
     */
    static int pendingOperations = 0;
    /**
     * True when startup has no preset database. showStartupDialogIfNeeded and showDbSelection do
     * nothing while it is false, so a start with a given name never shows the selection.
     */
    private static boolean startupDialogNeeded = false;
    /**
     * Monitor for startupComplete. The callers of startWithDatabase and waitForStartup wait on it,
     * and markStartupComplete notifies it.
     */
    private static final Object startupLock = new Object();
    /**
     * Monitor for dbReloadRequested. setLastUsedDb sets the flag and notifies under it, and the
     * initializer thread waits on it.
     */
    static final Object dbSwitchLock = new Object();
    static AlertDialog alertDialog = null;
    /**
     * Set to true by setLastUsedDb whenever the stored last used name differs from
     * reloadDbsMarker. It is cleared by the no-name start path and by markStartupComplete, so each
     * switch has to be requested again.
     */
    static boolean dbReloadRequested = false;
    private static volatile boolean startupComplete = false;
    /**
     * Holds the result of CadmsDB.isReady() after startup. It is forced to false by
     * reportStartupAbort, by a denied storage permission and by shutdown, and waitForStartup
     * returns it.
     */
    private static volatile boolean dbReady = false;
    /**
     * Created at most once by loadDefaultDb, which skips creation while this is non-null. Only
     * shutdown clears it.
     */
    static ApplicationModel activeDbModel = null;
    /**
     * Also serves as a marker database name. Stored as the last used database or as db_file_name,
     * it means that no database should be opened, and loadDefaultDb compares against it.
     * startWithDatabase replaces it with the localized string resource.
     */
    public static String abortStartupMessage = "Abort Startup";
    /**
     * When the stored last used name equals this marker, setLastUsedDb updates neither
     * db_file_name nor the initializer flag.
     */
    static String reloadDbsMarker = "ReloadDbs";

    /**
     * Starts without a preset database, so the database is chosen through the permission,
     * expansion or selection path. Like startWithDatabase, it blocks until startup completes.
     */
    public static void start()
    {
        startWithDatabase(null);
    }

    /**
     * Blocks the calling thread until markStartupComplete runs. With a name, the choice is
     * recorded at once, so the initializer passes its wait immediately. With null, the database is
     * chosen later by a permission callback, the expansion download or the selection grid, and
     * each of these ends in setLastUsedDb or markStartupComplete.
     */
    public static void startWithDatabase(String dbName)
    {
        ApplicationState.reset();
        ApplicationSettings.setCurrentApplication(ApplicationSettings.APPLICATION.MOBILE_APP);
        // With force false, only the configurations that are not yet registered are loaded, so a
        // repeated start keeps the properties that were set earlier, such as db_install_dir.
        loadConfigurations(false);

        // This is read after the configuration load. From here on the localized text is the marker
        // that loadDefaultDb and showDbSelection compare and store.
        abortStartupMessage = AppHelper.getStringRes(StringResources.app_startup_aborted);

        if (dbName != null)
        {
            startupDialogNeeded = false;
            AppHelper.setStringPref(Preferences.Keys.LAST_USED_DATABASE_NAME, dbName);
            // setLastUsedDb strips the suffix, stores the result as db_file_name and sets
            // dbReloadRequested under dbSwitchLock. The initializer started below therefore skips
            // its wait. Example: "plant.h2.db" becomes db_file_name "plant".
            setLastUsedDb(dbName);
        }
        else
        {
            startupDialogNeeded = true;
            // Cleared so that only a later choice releases the initializer: setLastUsedDb from the
            // selection, from an install or from resetDbSelection.
            dbReloadRequested = false;

            boolean storagePermissionPending = false;
            // The runtime permission request applies only on API 23 and later. On older versions
            // the selection starts directly below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // request external storage permission after Android 6
                PositioningActivity host = BackgroundService.getActivity();
                // When the storage permission is still pending, the database selection continues
                // from onRequestPermissionsResult. This thread then skips the selection here and
                // only starts the initializer and waits for startup to complete.
                if (!host.requestPermissionWithCallback(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        true, PositioningActivity.OPTION_REQUEST_CODE, new DatabaseManager())) {
                    storagePermissionPending = true;
                }
            }

            // The selection starts here only when neither a storage permission request nor an
            // expansion download is pending. Otherwise this thread does not start it.
            if(!storagePermissionPending && !requestExpansionDownload())
            {
                showStartupDialogIfNeeded();
            }
        }

        // Waits on dbSwitchLock until some path has set dbReloadRequested, then calls
        // markStartupComplete. That call starts the model and wakes the caller blocked below. An
        // interrupt is only printed, and the loop keeps waiting.
        Thread backendInit = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // wait until a database has been chosen
                synchronized (dbSwitchLock)
                {
                    while (!dbReloadRequested)
                    {
                        try
                        {
                            dbSwitchLock.wait();
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }

                // Runs on this thread, so loadDefaultDb and the start of the model happen here and
                // not on the thread that called startWithDatabase.
                markStartupComplete();
            }
        });
        backendInit.setName("BELTAVIO Backend Initializer");
        backendInit.setPriority(Thread.MAX_PRIORITY);

        backendInit.start();

        // The loop re-checks startupComplete after every wakeup. markStartupComplete can also be
        // reached from onActivityResult or from a denied storage permission, without the
        // initializer having passed its wait.
        synchronized (startupLock)
        {
            while (!startupComplete)
            {
                try
                {
                    startupLock.wait();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Samples readiness from the current CadmsDB instance. Callers check CadmsDB.isInitialized()
     * first, or call it after the storage settings result.
     */
    static void checkDbReady()
    {
        dbReady = CadmsDB.getInstance().isReady();
    }

    /**
     * Shows the localized abort text as a toast and marks the database as not ready, so
     * waitForStartup returns false afterwards.
     */
    static void reportStartupAbort()
    {
        String message = abortStartupMessage;
        Log.i(LOG_TAG, message);
        AppHelper.showLongToast(message);
        dbReady = false;
    }

    /**
     * loadDefaultDb runs while startupLock is held, so isStartupReady and waitForStartup block
     * until the model has started. Calling this a second time does not start a second model,
     * because loadDefaultDb creates one only while activeDbModel is null.
     */
    static void markStartupComplete()
    {
        synchronized (startupLock)
        {
            loadDefaultDb();
            startupComplete = true;
            dbReloadRequested = false;
            startupLock.notifyAll();
        }
    }

    /**
     * Starts the application model on the chosen database ("db_install_dir" plus "db_file_name"),
     * which opens it, unless the abort-startup marker was chosen; then caches its metadata.
     */
    private static void loadDefaultDb()
    {
        // If db_file_name is missing, the default is the abort marker, so a missing key is treated
        // the same as an aborted selection and no model is started.
        String chosenDb = ConfigRegistry.getConfig("General").getProperty("db_file_name", abortStartupMessage);
        if (activeDbModel == null && !abortStartupMessage.equals(chosenDb))
        {
            activeDbModel = new ApplicationModel();
            activeDbModel.start();
            if (CadmsDB.isInitialized())
            {
                checkDbReady();
            }
            else
            {
                reportStartupAbort();
            }
        }
        // Runs even when startup was aborted. With null it reads from the current CadmsDB instance
        // and leaves that instance open, because only a database opened for a given file is closed
        // again. Failures are caught and logged inside.
        cacheDbAppMetaData(null);
    }

    /**
     * Reads a database's UUID, name and icon into the AppHelper caches. With a file, it opens that
     * file as the current instance, reads from it, then closes it and resets CadmsDB. With null,
     * it uses the instance that is already open. When no UUID can be obtained, or no database
     * could be opened at all, the given file is queued for quarantine.
     */
    private static void cacheDbAppMetaData(File dbFile)
    {
        CadmsDB dbToOpenUtil = null;
        CadmsDB db = null;

        // True when a separate file was given. In that case the file has to become the current
        // instance, and it is closed in finally.
        boolean isOpenDbUtilDiffFound = (dbFile != null);

        boolean appUuidNotFound = false;

        if (isOpenDbUtilDiffFound)
        {
            dbToOpenUtil = openDbForMetadata(dbFile);
        }

        try
        {
            db = CadmsDB.getInstance();

            if (isOpenDbUtilDiffFound && dbToOpenUtil == null)
            {
                dbToOpenUtil = db;
            }

            // Continues when the file was opened as the current instance, or in null mode with any
            // current instance. Any other combination only logs the mismatch.
            if (db != null && ((dbToOpenUtil != null && db.equals(dbToOpenUtil)) || !isOpenDbUtilDiffFound))
            {
                // The name ends with exactly one ".h2.db" suffix whether or not getDbName includes
                // it. Example: "plant" and "plant.h2.db" both become "plant.h2.db".
                final String dbNameRaw = dbFile != null ? dbFile.getName() : (db.getDbName().replace(".h2.db", "") + ".h2.db");

                // The null argument makes getCurrentDbUuid use the current instance. That is the
                // file just opened by openDbForMetadata, and it stays open for the reads below. If
                // DATABASE_ID is missing, a new UUID is created and committed.
                final String dbUuidString = getCurrentDbUuid(null);
                if (dbUuidString != null)
                {
                    // The base64 icon dump is built only in debuggable builds, and only for the
                    // log line.
                    if (AppHelper.isDebuggable())
                    {
                        String iconStreamString = "";
                        AppBinary appIconData = AppBinary.findFirstByType(AppBinaryFunction.TYPE.APP_ICON_512x512);
                        if (appIconData != null)
                        {
                            iconStreamString = AppHelper.encodeBase64(appIconData.getData());
                        }
                        else
                        {
                            iconStreamString = "NO APP-ICON SET";
                        }
                        Log.i(LOG_TAG, "DbId UUID " + dbUuidString + " for database " + dbNameRaw + "set with base64 icon " + iconStreamString);
                    }

                    // Maps the database UUID to its file name. loadLaunchScreenEntries resolves
                    // configured database IDs through this mapping.
                    AppHelper.cacheDbFileName(dbUuidString, dbNameRaw);

                    AppText appName = AppText.findByType(AppTextFunction.TYPE.APP_NAME);
                    if (appName != null && !appName.getText().isEmpty())
                    {
                        AppHelper.cacheAppName(dbNameRaw, appName.getText());
                    }
                    else
                    {
                        // Without a stored APP_NAME, the file name without its suffix is used.
                        // Example: "plant.h2.db" is cached as "plant".
                        AppHelper.cacheAppName(dbNameRaw, dbNameRaw.replace(".h2.db", ""));
                    }

                    AppBinary appIconData = AppBinary.findFirstByType(AppBinaryFunction.TYPE.APP_ICON_512x512);
                    Bitmap bm = null;
                    if (appIconData != null)
                    {
                        // The stored icon bytes are decoded at 512 by 512. Without a stored icon,
                        // the bundled loaded-database drawable is cached instead.
                        bm = AppHelper.decodeBitmapBytes(appIconData.getData(), 512, 512);
                    }
                    else
                    {
                        bm = AppHelper.getResourceBitmap(DrawableResources.db_icon_loaded, 512, 512);
                    }
                    AppHelper.cacheAppIcon(dbNameRaw, bm);

                    AppText localUserDb = AppText.findByType(AppTextFunction.TYPE.LOCAL_USER_DATABASE);
                    if (localUserDb != null && !localUserDb.getText().isEmpty())
                    {
                        // The LOCAL_USER_DATABASE flag is parsed here only to log the file. It
                        // does not change what is cached.
                        boolean localUserDatabase = Boolean.parseBoolean(localUserDb.getText());
                        if (localUserDatabase)
                        {
                            Log.d(LOG_TAG, "FOUND LOCAL USER DB FILE " + dbNameRaw);
                        }
                    }
                }
                else
                {
                    Log.e(LOG_TAG, "Error: Db " + dbNameRaw + " has no db uuid and it could not be set. Db corrupt? Too old?");
                    LOGGER.info("Error opening db " + dbNameRaw + "!");
                    // Triggers quarantine of the given file in finally. In null mode, dbFile is
                    // null and nothing is queued.
                    appUuidNotFound = true;
                }

            }
            else
            {
                if (db != null)
                {
                    Log.i(LOG_TAG, "This should not happen! Currently opened db " + db.getDbName()
                            + " is not equal to supposedly opened dbFile " + dbToOpenUtil.getDbName());
                }
            }
        }
        catch (Exception ex)
        {
            String message = "cacheDbAppMetaData: Database not ready.";
            Log.e(LOG_TAG, message, ex);
        }
        finally
        {
            // Quarantine applies only to a given file. markDbQuarantined only queues it, and
            // quarantineDbs moves it later.
            if ((appUuidNotFound || (dbToOpenUtil == null && db == null)) && dbFile != null)
            {
                Log.e(LOG_TAG, "Marking db for quarantine...");
                markDbQuarantined(dbFile);
            }

            // Closes and resets only a database that this call put in place. Without the reset,
            // the next openDbForMetadata would find an initialized instance.
            if(dbToOpenUtil != null)
            {
                dbToOpenUtil.close();
                CadmsDB.reset();
            }
        }
    }

    /**
     * Closes and resets any initialized instance, then opens the given file as the new current
     * instance. Any exception makes it log and return null, so callers must handle null as "could
     * not open".
     */
    static CadmsDB openDbForMetadata(File dbFile)
    {
        CadmsDB dbForMetaData = null;

        try
        {
            // avoid overwriting the open up database with a new open instance
            if (CadmsDB.isInitialized())
            {
                dbForMetaData = CadmsDB.getInstance();
                Log.e(LOG_TAG, "This should not happen! Database instance ( "
                        + dbForMetaData.getDbName() + " already open. Closing this.");
                dbForMetaData.close();
                CadmsDB.reset();
            }

            Log.i(LOG_TAG, "Opening database ( " + dbFile + " ) to retrieve metadata");
            // A fresh random UUID is passed each time the file is opened here.
            return CadmsDB.open(dbFile, UUID.randomUUID());
        }
        catch (Exception e)
        {
            dbForMetaData = null;
        }

        Log.e(LOG_TAG, "Error: could not open database ( " + dbFile + " ) to retrieve metadata");

        return dbForMetaData;
    }

    /**
     * Writes the short name, the full name and a 512 by 512 PNG icon into the given database file.
     * The work runs on a daemon thread that the caller joins, so the call is synchronous. If the
     * file cannot be opened, nothing is written. Otherwise the changes are committed, and the
     * database is closed and CadmsDB reset even after a failure.
     */
    public static void updateDbAppInfo(final File dbFile, final String appName, final String appNameShort, final Bitmap icon)
    {
        Thread updateAppNameThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                CadmsDB db = openDbForMetadata(dbFile);
                if (db == null)
                {
                    // Nothing was opened here, so nothing has to be closed.
                    return;
                }

                try
                {
                    // Each text is updated in place when it already exists and created otherwise,
                    // so repeated calls do not add duplicate rows through this path.
                    AppText appName_short = AppText.findByType(AppTextFunction.TYPE.APP_NAME_SHORT);
                    if (appName_short != null)
                    {
                        appName_short.setText(appNameShort);
                    }
                    else
                    {
                        appName_short = new AppText(AppTextFunction.TYPE.APP_NAME_SHORT, appNameShort);
                    }
                    appName_short.save();

                    AppText appName_full = AppText.findByType(AppTextFunction.TYPE.APP_NAME);
                    if (appName_full != null)
                    {
                        appName_full.setText(appName);
                    }
                    else
                    {
                        appName_full = new AppText(AppTextFunction.TYPE.APP_NAME, appName);
                    }
                    appName_full.save();

                    Bitmap bm;
                    if (icon != null)
                    {
                        // Scales to exactly 512 by 512 regardless of aspect ratio. Without an
                        // icon, the default loaded-database drawable is stored instead.
                        bm = Bitmap.createScaledBitmap(icon, 512, 512, true);
                    }
                    else
                    {
                        bm = AppHelper.getResourceBitmap(DrawableResources.db_icon_loaded, 512, 512);
                    }
                    ByteArrayOutputStream iconBytes = new ByteArrayOutputStream();
                    bm.compress(Bitmap.CompressFormat.PNG, 100, iconBytes);

                    AppBinary appIcon = AppBinary.findFirstByType(AppBinaryFunction.TYPE.APP_ICON_512x512);
                    if (appIcon != null)
                    {
                        appIcon.setData(iconBytes.toByteArray());
                    }
                    else
                    {
                        appIcon = new AppBinary(AppBinaryFunction.TYPE.APP_ICON_512x512, iconBytes.toByteArray());
                    }
                    appIcon.save();

                    // The commit comes after all three saves. An exception before it skips the
                    // commit, but finally still closes the database.
                    db.commit();
                }
                catch (Exception e)
                {
                    Log.e(LOG_TAG, "Error: App name or icon could not be set.", e);
                }
                finally
                {
                    db.close();
                    CadmsDB.reset();
                }
            }
        });
        updateAppNameThread.setDaemon(true);
        updateAppNameThread.start();

        try
        {
            // The join makes the caller wait for the write. If the caller is interrupted, only the
            // wait ends, and the write thread keeps running.
            updateAppNameThread.join();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the DATABASE_ID text of a database, creating and committing a random UUID when it is
     * missing or empty. It uses the same open, compare and close pattern as cacheDbAppMetaData: a
     * given file is opened, read and closed, while null reads from the current instance and leaves
     * it open. Any failure yields null.
     */
    public static String getCurrentDbUuid(File dbFile)
    {
        String dbUuidString = null;

        CadmsDB dbToOpenUtil = null;
        CadmsDB db = null;

        boolean isOpenDbUtilDiffFound = (dbFile != null);

        if (isOpenDbUtilDiffFound)
        {
            dbToOpenUtil = openDbForMetadata(dbFile);
        }

        try
        {
            db = CadmsDB.getInstance();

            if (isOpenDbUtilDiffFound && dbToOpenUtil == null)
            {
                dbToOpenUtil = db;
            }

            if (db != null && ((dbToOpenUtil != null && db.equals(dbToOpenUtil)) || !isOpenDbUtilDiffFound))
            {
                try
                {
                    // get the database id or create a new one
                    AppText dbUuid = AppText.findByType(AppTextFunction.TYPE.DATABASE_ID);

                    // Saved and committed right away, so later calls and cacheDbAppMetaData read
                    // the same ID for this database.
                    if (dbUuid == null || dbUuid.getText().isEmpty())
                    {
                        String databaseUuidString = UUID.randomUUID().toString();
                        dbUuid = new AppText(AppTextFunction.TYPE.DATABASE_ID, databaseUuidString);
                        dbUuid.save();
                        db.commit();
                    }

                    dbUuidString = dbUuid.getText();
                    Log.i(LOG_TAG, "Found AppUUID ### " + dbUuidString + " ### for db " + db.getDbName());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                if (db != null)
                {
                    Log.i(LOG_TAG, "This should not happen! Currently opened db " + db.getDbName()
                            + " is not equal to supposedly opened dbFile " + dbToOpenUtil.getDbName());
                }
            }
        }
        catch (Exception ex)
        {
            String message = "getCurrentDbUuid: Database not ready.";
            Log.d(LOG_TAG, message, ex);
        }
        finally
        {
            if(dbToOpenUtil != null)
            {
                dbToOpenUtil.close();
                CadmsDB.reset();
            }
        }

        return dbUuidString;
    }

    /**
     * Posts a change to the shared progress counter to the UI thread. true shows the dialog if
     * none exists and increments the counter. false decrements the counter and dismisses the
     * dialog when it reaches zero, but only while a dialog exists. Example: true, true, false,
     * false leaves the dialog shown until the second false.
     */
    public static void runOnMainThread(final boolean allowUiInteraction)
    {
        AppHelper.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (allowUiInteraction)
                {
                    if (progressDialog == null)
                    {
                        progressDialog = new ProgressDialog(AppHelper.getContext());
                        progressDialog.show();
                    }

                    pendingOperations++;
                }
                else if (progressDialog != null)
                {
                    if (0 == --pendingOperations)
                    {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
            }
        });
    }

    /**
     * Does nothing unless startup is waiting for a selection. The storage check and
     * showDbSelection run as a background task, so the caller, which may be a result callback,
     * returns at once.
     */
    static void showStartupDialogIfNeeded()
    {
        if (startupDialogNeeded)
        {
            AppHelper.runBackgroundTask(new Runnable()
            {
                @Override
                public void run()
                {
                    AppHelper.checkExternalStorage();

                    Log.d(LOG_TAG, "Collecting databases for app item selection");
                    startupDialogNeeded = true;

                    DatabaseManager.showDbSelection();
                }
            });
        }
    }

    /**
     * "General" is built from the backend properties with the frontend properties laid over them.
     * "Additional" holds the override properties. The derived storage properties are set only when
     * "Additional" is loaded. With force true, both configurations are rebuilt and the derived
     * values set again.
     */
    public static void loadConfigurations(boolean force)
    {
        if (force || ConfigRegistry.getConfig("General") == null)
        {
            Properties backendProps = PropertiesLoader.loadRawProperties(RawResources.backend_configuration);
            Properties frontendProps = PropertiesLoader.loadRawProperties(RawResources.frontend_configuration);
            // On a key clash the frontend value wins, because putAll overwrites existing keys.
            backendProps.putAll(frontendProps);

            ConfigRegistry.registerConfig("General", new Configuration(backendProps));
        }

        if (force || ConfigRegistry.getConfig("Additional") == null)
        {
            Properties overrideProps = PropertiesLoader.loadRawProperties(RawResources.override_configuration);
            ConfigRegistry.registerConfig("Additional", new Configuration(overrideProps));

            File externalStorageDirectory = Environment.getExternalStorageDirectory();
            AppHelper.checkExternalStorage();

            String cadmsTargetPath = externalStorageDirectory.getAbsolutePath();

            // The documents folder is the external storage root path, taken before the storage
            // check result is known.
            ConfigRegistry.getConfig("General").setProperty("user_documents_folder", cadmsTargetPath);

            String installName = AppHelper.getAppDataFolderName();
            ConfigRegistry.getConfig("General").setProperty(
                    "system_install_name",
                    installName);

            // "BELTAVIODefault" applies when the configuration has no "beltavio_documents_dir" key.
            String dataStoreDir = ConfigRegistry.getConfig("General").getProperty("beltavio_documents_dir", "BELTAVIODefault");

            ConfigRegistry.getConfig("General").setProperty(
                    "running_user_app_data_dir_path",
                    dataStoreDir);
        }
    }

    /**
     * Copies one named database from the main expansion zip into the expansion directory. Every
     * other file there is deleted unless its name matches a zip entry. Both outcomes end in
     * setLastUsedDb, so a waiting initializer is released either with this database or with the
     * abort marker. Returns true only if the copy succeeded and the file exists.
     */
    private static boolean installDbFromExpansion(String dbFileName) {
        boolean installResult = false;
        ZipResourceFile zipResource = null;
        File internalDataFile = null;

        try
        {
            // Normalizes the name to a single suffix, so "plant" and "plant.h2.db" both look for
            // the entry "plant.h2.db".
            String assetAppId = dbFileName.replace(".h2.db","") + ".h2.db";

            ExpansionFileInfo mainExpansionFile = AppHelper.getMainExpansionFile();

            ZipResourceFile.ZipEntryRO[] zipEntries = null;
            try
            {
                // The main version comes from the main expansion file info, and -1 is passed for
                // the patch version. An IOException leaves zipEntries null, so nothing is found
                // and the method ends on the abort path.
                zipResource = APKExpansionSupport.getAPKExpansionZipFile(AppHelper.getContext(), mainExpansionFile.fileVersion, -1);
                // this list also includes asset db files packed into the expansion file
                if(zipResource != null) zipEntries = zipResource.getAllEntries();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }

            List<String> foundEntryNames = new ArrayList<String>();
            InputStream dataInputStream = null;
            long dbLength = -1;

            if (zipEntries != null)
            {
                for (int z = 0; z < zipEntries.length; z++)
                {
                    ZipResourceFile.ZipEntryRO zipEntry = zipEntries[z];
                    String name = zipEntry.mFileName;
                    foundEntryNames.add(name);

                    if(name.equals(assetAppId)){
                        dbLength = zipEntry.mUncompressedLength;
                        dataInputStream = zipResource.getInputStream(name);
                    }
                }
            }

            if(dataInputStream != null)
            {
                File expansionPath = AppHelper.getExpansionDir();
                if (!expansionPath.exists()) {
                    expansionPath.mkdir();
                }
                String internalDataFileName = expansionPath.getAbsolutePath() + File.separator + assetAppId;
                internalDataFile = new File(internalDataFileName);

                // Keeps the target file and every file named like a zip entry, and deletes all
                // other files in the expansion directory.
                File[] appInternalFiles = expansionPath.listFiles();
                for (File file : appInternalFiles) {
                    if (!file.equals(internalDataFile)) {
                        boolean foundFile = false;
                        for (String probableDbEntity : foundEntryNames) {
                            if (probableDbEntity.equals(file.getName())) {
                                foundFile = true;
                                break;
                            }
                        }
                        if(!foundFile){
                            Log.i(LOG_TAG, "Deleting app internal file " + file.getName());
                            file.delete();
                        }
                    }
                }

                if (FORCE_REINSTALL && internalDataFile.exists()) {
                    internalDataFile.delete();
                    internalDataFile.createNewFile();
                }

                Log.i(LOG_TAG, "Copying apk internal asset db " + assetAppId + " to app internal space db " + internalDataFile.getAbsolutePath());

                // The entry's uncompressed length is passed along for the free-space check in
                // writeStreamToFile.
                installResult = copyStreamToFile(dataInputStream, dbLength, internalDataFile);
            }
        }
        catch (Exception ex)
        {
            installResult = false;

            Log.e("BELTAVIOBackend", "Could not use Db from apk internal memory");

            if (null != internalDataFile)
            {
                internalDataFile.delete();
            }

            ex.printStackTrace();
        }
        finally
        {
            // Records the directory and file name for loadDefaultDb. setLastUsedDb also stores the
            // name and wakes the initializer.
            if (installResult && internalDataFile.exists())
            {
                File dbParentLocation = internalDataFile.getParentFile();
                ConfigRegistry.getConfig("General").setProperty("db_install_dir", dbParentLocation.getAbsolutePath());
                String nameWithExt = internalDataFile.getName();
                setLastUsedDb(nameWithExt);
            }
            else
            {
                if (internalDataFile != null)
                {
                    internalDataFile.delete();
                }
                setLastUsedDb(DatabaseManager.abortStartupMessage);
                installResult = false;
            }
        }

        return installResult;
    }

    /**
     * Installs one bundled asset database from the "db" asset folder into the expansion directory,
     * and deletes every file there whose name is neither the target nor an asset database name.
     * Files named after expansion entries are removed as well, because only asset names are kept.
     * Success is decided in finally by whether the target file exists. As in
     * installDbFromExpansion, both outcomes go through setLastUsedDb.
     */
    static boolean installDbFromAssets(String dbAppFileName)
    {
        boolean installResult = false;
        File internalDataFile = null;

        try
        {
            String assetAppId = dbAppFileName.replace(".h2.db","") + ".h2.db";

            AssetFileDescriptor dataAssetFile = AppHelper.getContext().getAssets().openFd(ASSET_DB_FOLDER + File.separator + assetAppId);
            if(dataAssetFile != null)
            {
                File expansionPath = AppHelper.getExpansionDir();
                if (!expansionPath.exists()) {
                    expansionPath.mkdir();
                }
                String internalDataFileName = expansionPath.getAbsolutePath() + File.separator + assetAppId;
                internalDataFile = new File(internalDataFileName);

                List<String> foundEntryNames = getAssetDbNames();

                for (File file : expansionPath.listFiles()) {
                    if (!file.equals(internalDataFile)) {
                        boolean foundFile = false;
                        for (String asset : foundEntryNames) {
                            if (asset.equals(file.getName())) {
                                foundFile = true;
                                break;
                            }
                        }
                        if(!foundFile){
                            Log.i(LOG_TAG, "Deleting app internal file " + file.getName());
                            file.delete();
                        }
                    }
                }

                // An existing copy is reused as it is, unlike the expansion install, which always
                // copies again.
                if(internalDataFile.exists()){
                    Log.i(LOG_TAG, "Using existing app internal space db " + internalDataFile.getAbsolutePath());
                }else{
                    Log.i(LOG_TAG, "Copying apk internal asset db " + assetAppId + " to app internal space db " + internalDataFile.getAbsolutePath());
                    copyAssetToFile(dataAssetFile, internalDataFile);
                }
            }
        }
        catch (Exception ex)
        {
            Log.e("BELTAVIOBackend", "Could not use Db from apk internal memory");

            if (null != internalDataFile)
            {
                // The file is deleted on failure, so the finally block finds it missing and
                // records the abort marker.
                internalDataFile.delete();
            }

            ex.printStackTrace();
        }
        finally
        {
            if (internalDataFile != null && internalDataFile.exists())
            {
                File dbParentLocation = internalDataFile.getParentFile();
                ConfigRegistry.getConfig("General").setProperty("db_install_dir", dbParentLocation.getAbsolutePath());
                String nameWithExt = internalDataFile.getName();
                setLastUsedDb(nameWithExt);
                installResult = true;
            }
            else
            {
                if (internalDataFile != null)
                {
                    internalDataFile.delete();
                }
                setLastUsedDb(DatabaseManager.abortStartupMessage);
                installResult = false;
            }
        }

        return installResult;
    }

    /**
     * Order matters: files are prepared and quarantined before external and local user databases
     * have their metadata read. The progress operation counted here is released at the end.
     */
    public static void initializeDatabases()
    {
        runOnMainThread(true);

        // Copying and cleanup must finish before the listings that follow, because each later step
        // scans the directories that prepareDbFiles fills or clears.
        prepareDbFiles();

        registerExternalDbs();

        registerLocalUserDbs();

        runOnMainThread(false);
    }

    /**
     * Copies asset and expansion databases into the expansion directory and removes stale files
     * there. Any external or local user database that also appears among the internal entries is
     * then quarantined at once, so the internal copy remains the only one. Finally the metadata of
     * the internal databases is read.
     */
    private static void prepareDbFiles()
    {
        copyAssetDbs();
        copyExpansionDbs();

        deleteUnnecessaryInternalFiles();

        List<FileImageRequest> internalEntries = getInternalDbEntries();
        List<FileImageRequest> externalEntries = getExternalDbEntries();
        // Local user databases take part in the overlap check as well. contains relies on
        // FileImageRequest equality.
        externalEntries.addAll(getLocalUserDbEntries());

        // External dbs that also exist in apk internal space need to be quarantined
        boolean foundOverlappingDb = false;

        for (int i=0; i<externalEntries.size(); i++)
        {
            FileImageRequest fileRequest = externalEntries.get(i);

            if(internalEntries.contains(fileRequest))
            {
                Log.d(LOG_TAG, "Found external db " + fileRequest.getCacheFile().getName() + " which is also present as internal db");
                markDbQuarantined(fileRequest.getCacheFile());
                foundOverlappingDb = true;
            }
        }

        if(foundOverlappingDb)
        {
            quarantineDbs();
        }

        List<File> internalDbFiles = listInternalDbFiles();
        // Internal files that cannot be read are queued here. They are moved by the quarantineDbs
        // call in registerExternalDbs, which runs next in initializeDatabases.
        validateDbFiles(internalDbFiles);
    }

    /**
     * Validation runs before quarantineDbs, so the files that cacheDbAppMetaData queued for both
     * internal and external databases are moved in the same pass.
     */
    private static void registerExternalDbs()
    {
        List<File> externalDbFiles = listExternalDbFiles();
        validateDbFiles(externalDbFiles);

        quarantineDbs();
    }

    /**
     * Files queued here are not moved until the next quarantineDbs call, because this step ends
     * without one.
     */
    private static void registerLocalUserDbs()
    {
        List<File> localUserDbFiles = listLocalUserDbFiles();
        validateDbFiles(localUserDbFiles);
    }

    /**
     * Reads metadata only for files that lack a cached name or a cached icon file. Each read runs
     * synchronously on the calling thread, between a posted increment and a posted decrement of
     * the progress counter. Because both steps are posted, the dialog may appear after the read
     * has already begun, but every increment is matched by one decrement.
     */
    public static void validateDbFiles(List<File> dbFiles)
    {
        for(File dbFile : dbFiles){
            String dbFileName = dbFile.getName();
            // only read the metadata of dbs without cached name or icon
            if(AppHelper.getCachedAppName(dbFileName) == null || AppHelper.getAppIconFile(dbFileName) == null)
            {
                AppHelper.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        pendingOperations++;

                        // A new dialog is also created when the old one is no longer showing. In
                        // that case the reference is replaced without dismissing the old dialog.
                        if (progressDialog == null || !progressDialog.isShowing())
                        {
                            progressDialog = new ProgressDialog(AppHelper.getContext());
                            progressDialog.setMessage("Reading database meta-data...");
                            progressDialog.show();
                        }
                    }
                });

                cacheDbAppMetaData(dbFile);

                AppHelper.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        pendingOperations--;

                        // The dialog is dismissed only after every counted operation has finished,
                        // including operations counted by runOnMainThread.
                        if (0 == pendingOperations && progressDialog != null)
                        {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }
                });
            }
        }
    }

    /**
     * Parses the XML file with Simple XML, using the launch configuration's matcher and format.
     * Any read or parse failure is printed and yields null.
     */
    private static LauncherScreen readLaunchConfig(File configFile)
    {
        Serializer ser = new Persister(LaunchConfiguration.MATCHER, LaunchConfiguration.XML_FORMAT);

        LauncherScreen launchScreen = null;
        try {
            launchScreen = ser.read(LauncherScreen.class, configFile);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return launchScreen;
    }

    /**
     * Replaces the file: it is deleted, recreated empty and then written. A failure is only
     * printed, which can leave an empty or partial file behind.
     */
    private static void writeLaunchConfig(LauncherScreen launchScreen, File configFile)
    {
        Serializer ser = new Persister(LaunchConfiguration.MATCHER, LaunchConfiguration.XML_FORMAT);

        try
        {
            if(configFile.exists())
            {
                configFile.delete();
            }
            configFile.createNewFile();

            ser.write(launchScreen, configFile);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Parsed predefined launcher configuration, loaded lazily by loadLaunchScreenEntries. If
     * parsing fails, it stays null and is retried on the next call.
     */
    private static LauncherScreen predefinedConfig = null;
    private static LauncherScreen userCreatedConfig = null;

    private static LauncherScreen loadPredefinedConfig()
    {
        File predefinedConfigFile = LaunchConfiguration.getPredefinedConfigFile();
        predefinedConfig = readLaunchConfig(predefinedConfigFile);
        return predefinedConfig;
    }

    /**
     * Writes to "predefined_db_config.xml" in the data store directory, whatever path
     * LaunchConfiguration.getPredefinedConfigFile returns.
     */
    private static void savePredefinedConfig()
    {
        File configDir = new File(AppHelper.getDataStoreDir());
        File configFile = new File(configDir, "predefined_db_config.xml");
        writeLaunchConfig(predefinedConfig, configFile);
    }

    private static LauncherScreen loadUserCreatedConfig()
    {
        File userCreatedConfigFile = LaunchConfiguration.getLocalUserConfigFile();
        userCreatedConfig = readLaunchConfig(userCreatedConfigFile);
        return userCreatedConfig;
    }

    private static void saveUserCreatedConfig()
    {
        File userCreatedConfigDir = new File(AppHelper.getDataStoreDir());
        File userCreatedConfigFile = new File(userCreatedConfigDir, "user_created_db_config.xml");
        writeLaunchConfig(userCreatedConfig, userCreatedConfigFile);
    }

    /**
     * Launches the expansion downloader only when expansion files are missing, and returns whether
     * it did. The context must be an Activity because of the cast. A PositioningActivity delivers
     * the result to a new DatabaseManager through its callback mechanism.
     */
    public static boolean requestExpansionDownload()
    {
        boolean requestingExpansionDownload = (AppHelper.areExpansionFilesAvailable() == false);
        if(requestingExpansionDownload)
        {
            Activity host = (Activity) AppHelper.getContext();
            Intent expansionDownload = new Intent(host, ExpansionFileDownloaderActivity.class);

            if(host instanceof PositioningActivity)
            {
                ((PositioningActivity)host).startActivityForResultWithCallback(expansionDownload, REQUEST_EXPANSION_DOWNLOAD, new DatabaseManager());
            }
            else
            {
                host.startActivityForResult(expansionDownload, REQUEST_EXPANSION_DOWNLOAD);
            }
        }

        return requestingExpansionDownload;
    }

    /**
     * Copies each bundled asset database into the expansion directory when its copy is missing or
     * empty. After a copy, the cached name is cleared so that validateDbFiles reads the metadata
     * again. Returns false after the first failure and stops at that point.
     */
    private static boolean copyAssetDbs()
    {
        boolean copySuccess = true;

        List<String> apkAssetDbNames = getAssetDbNames();

        AssetFileDescriptor assetFileDescriptor = null;

        if(apkAssetDbNames.size() > 0)
        {
            File expansionPath = AppHelper.getExpansionDir();
            if (!expansionPath.exists()) {
                expansionPath.mkdir();
            }

            for (String apkAssetDbName : apkAssetDbNames)
            {
                File internalFile = null;

                // After a failure, the remaining assets are skipped, and the failed target file
                // has already been deleted.
                if (!copySuccess)
                {
                    break;
                }

                try
                {
                    assetFileDescriptor = AppHelper.getContext().getAssets().openFd(ASSET_DB_FOLDER + File.separator + apkAssetDbName);
                    if (assetFileDescriptor != null)
                    {
                        internalFile = AppHelper.getExpansionFile(apkAssetDbName);

                        // An existing non-empty copy is kept, so a changed asset with the same
                        // name is not copied again by this method.
                        if (internalFile.exists() && internalFile.length() > 0)
                        {
                            Log.i(LOG_TAG, "Using existing app internal space db " + internalFile.getAbsolutePath());
                        }
                        else
                        {
                            Log.i(LOG_TAG, "Copying apk internal asset db " + apkAssetDbName + " to app internal space db " + internalFile.getAbsolutePath());
                            copyAssetToFile(assetFileDescriptor, internalFile);
                            String dbApkAssetName = internalFile.getName();
                            AppHelper.clearCachedAppName(dbApkAssetName);
                            AppHelper.setDbIconLoaded(dbApkAssetName);
                        }
                    }
                }
                catch (Exception ex)
                {
                    copySuccess = false;

                    Log.e("BELTAVIOBackend", "Could not use Db from apk internal memory");

                    if (null != internalFile)
                    {
                        internalFile.delete();
                    }

                    ex.printStackTrace();
                }
            }
        }

        return copySuccess;
    }

    /**
     * Files waiting to be moved into the invalid folder. markDbQuarantined adds to the list, and
     * quarantineDbs empties it.
     */
    private static List<File> quarantinedDbs = new ArrayList<File>();

    public static void markDbQuarantined(File dbFile)
    {
        if(dbFile != null)
        {
            quarantinedDbs.add(dbFile);
        }
    }

    /**
     * Copies each queued file that still exists to
     * "<db_external_dir>/foundInvalid/<name>_quarantined-<timestamp>". It clears the file's cached
     * name and deletes the original only when the copy succeeded. Example: "plant.h2.db" is copied
     * to "foundInvalid/plant.h2.db_quarantined-<timestamp>".
     */
    public static void quarantineDbs()
    {
        if(quarantinedDbs != null)
        {
            String dbExternalStoragePath = ConfigRegistry.getConfig("General").getProperty("db_external_dir", "prefs-key \"db_external_dir\" not found");
            File quarantinRoot = new File(dbExternalStoragePath + File.separator + INVALID_DB_FOLDER);

            // The folder is created only when something is queued.
            if(quarantinedDbs.size() > 0 && !quarantinRoot.exists())
            {
                quarantinRoot.mkdirs();
            }

            for(File dbFile : quarantinedDbs)
            {
                if(dbFile.exists())
                {
                    try
                    {
                        String idbFileName = dbFile.getName();
                        File invalidDbFile = new File(quarantinRoot, idbFileName + "_quarantined" + "-" + AppHelper.getCurrentTimestamp());

                        // An existing target with the same timestamped name is replaced.
                        if(invalidDbFile.exists())
                        {
                            invalidDbFile.delete();
                        }

                        invalidDbFile.createNewFile();

                        Log.d(LOG_TAG, "Quarantining db " + dbFile.getAbsolutePath());
                        boolean quarantineFileSuccess = copyFile(dbFile, invalidDbFile);

                        AppHelper.setDbIconLoaded(idbFileName);
                        AppHelper.clearCachedAppName(idbFileName);

                        if(quarantineFileSuccess) {
                            dbFile.delete();
                        }
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            // The queue is emptied even for files whose copy failed, so those files are not
            // retried later.
            quarantinedDbs.clear();
        }
    }

    /**
     * Lock files in the expansion directory are deleted unconditionally. Database files not named
     * as asset databases are deleted unless their name contains the name of an expansion file.
     * Example: with expansion file "main.obb", the extracted "main.obbplant.h2.db" is kept, while
     * an orphaned "old.h2.db" is deleted.
     */
    private static void deleteUnnecessaryInternalFiles()
    {
        // Delete unnecessary old internal files
        File expansionPath = AppHelper.getExpansionDir();
        if (expansionPath.exists())
        {
            List<String> assetDbNames = new ArrayList<String>();
            List<File> expansionFiles = AppHelper.getExpansionFileList();

            assetDbNames.addAll(getAssetDbNames());

            for (File file : expansionPath.listFiles())
            {
                String internalFileName = file.getName();
                boolean forceDelete = internalFileName.endsWith(LOCK_DB_SUFFIX);

                if ((internalFileName.endsWith(".h2.db") && !assetDbNames.contains(internalFileName)) || forceDelete)
                {
                    // dbs extracted from an expansion file carry its name
                    boolean foundFile = false;
                    for(File expFile : expansionFiles)
                    {
                        if(internalFileName.contains(expFile.getName()))
                        {
                            foundFile = true;
                            break;
                        }
                    }

                    if (!foundFile || forceDelete)
                    {
                        Log.i(LOG_TAG, "Deleting unnecessary app internal file " + file.getName());
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Cache of the asset database names. It is filled on first use and never refreshed while the
     * process runs.
     */
    private static List<String> internalDbNames = null;

    private static List<String> getAssetDbNames()
    {
        if(internalDbNames == null)
        {
            internalDbNames = new ArrayList<String>();
            List<String> assets = AppHelper.listAssets(ASSET_DB_FOLDER);

            for(String assetName : assets)
            {
                // The suffix match is case-insensitive here, while the directory listings match
                // ".h2.db" case-sensitively.
                if(assetName.toLowerCase().endsWith(".h2.db"))
                {
                    internalDbNames.add(assetName);
                }
            }
        }

        return internalDbNames;
    }

    /**
     * Lists the database entries of the main expansion zip at any depth, matched
     * case-insensitively. Without a zip, the list is empty.
     */
    private static List<String> getExpansionDbNames()
    {
        List<String> expansionDbNames = new ArrayList<String>();

        ZipResourceFile zipResource = openExpansionZip();
        List<ZipResourceFile.ZipEntryRO> zipEntries = getZipEntries(zipResource);

        for(ZipResourceFile.ZipEntryRO entry : zipEntries)
        {
            String entryName = entry.mFileName;

            if(entryName.toLowerCase().endsWith(".h2.db"))
            {
                expansionDbNames.add(entryName);
            }
        }

        return expansionDbNames;
    }

    /**
     * Returns null when the expansion zip cannot be opened. Callers check for null.
     */
    private static ZipResourceFile openExpansionZip()
    {
        ZipResourceFile zipResource = null;

        ExpansionFileInfo mainExpansionFile = AppHelper.getMainExpansionFile();

        try
        {
            zipResource = APKExpansionSupport.getAPKExpansionZipFile(AppHelper.getContext(), mainExpansionFile.fileVersion, -1);
        } catch (IOException ioe)
        {
            ioe.printStackTrace();
        }

        return zipResource;
    }

    /**
     * Never returns null. Without a zip, or without entries, it returns an empty list, and
     * otherwise a fixed-size list backed by the entry array.
     */
    private static List<ZipResourceFile.ZipEntryRO> getZipEntries(ZipResourceFile zipResource)
    {
        List<ZipResourceFile.ZipEntryRO> zipEntries = new ArrayList<ZipResourceFile.ZipEntryRO>();
        if(zipResource != null)
        {
            ZipResourceFile.ZipEntryRO[] zipEntryArray = zipResource.getAllEntries();

            if(zipEntryArray != null)
            {
                zipEntries = Arrays.asList(zipEntryArray);
            }
        }

        return zipEntries;
    }

    /**
     * When the expansion zip opens, every top-level entry is copied into the expansion directory
     * under "<expansion file name><entry name>", and its cached name is cleared. Copying stops
     * after the first failure. If all copies succeed, an empty file named like the expansion file
     * is created in the expansion directory, and the external expansion file is deleted.
     */
    private static boolean copyExpansionDbs()
    {
        boolean copySuccess = true;

        List<File> externalObbFiles = AppHelper.getExpansionFileList();

        ZipResourceFile zipResource = openExpansionZip();

        if (zipResource != null)
        {
            // Requires at least one listed expansion file whenever the zip opens.
            String zipApkName = externalObbFiles.get(0).getName();

            List<ZipResourceFile.ZipEntryRO> zipEntries = getZipEntries(zipResource);

            if(zipEntries != null && zipEntries.size() > 0)
            {
                File expansionPath = AppHelper.getExpansionDir();
                if (!expansionPath.exists())
                {
                    expansionPath.mkdir();
                }

                for (ZipResourceFile.ZipEntryRO zipEntry : zipEntries)
                {
                    File internalFile = null;

                    if (!copySuccess)
                    {
                        break;
                    }

                    try
                    {
                        String zipDbName = zipEntry.mFileName;
                        // only files on the top level of the expansion file are used
                        if(!zipDbName.contains(File.separator))
                        {
                            long dbLength = zipEntry.mUncompressedLength;
                            InputStream dbStream = zipResource.getInputStream(zipDbName);

                            if (dbStream != null)
                            {
                                // The prefix puts the expansion file name into the copy's name.
                                // deleteUnnecessaryInternalFiles and buildDbEntry use that prefix
                                // to recognise expansion databases. Example: "main.obb" plus
                                // "plant.h2.db" gives "main.obbplant.h2.db".
                                internalFile = AppHelper.getExpansionFile(zipApkName + zipDbName);

                                Log.i(LOG_TAG, "Copying expansion file contained db " + zipDbName + " to app internal space " + internalFile.getAbsolutePath());

                                // Each copy overwrites copySuccess, so a false result ends the
                                // loop before the next entry.
                                copySuccess = copyStreamToFile(dbStream, dbLength, internalFile);

                                String dbExpansionName = internalFile.getName();
                                AppHelper.clearCachedAppName(dbExpansionName);
                                AppHelper.setDbIconLoaded(dbExpansionName);
                            }
                        }
                    }
                    catch (IOException ioe)
                    {
                        ioe.printStackTrace();

                        if (null != internalFile)
                        {
                            internalFile.delete();
                        }

                        copySuccess = false;
                    }
                }
            }

            if(copySuccess && externalObbFiles.size() > 0)
            {
                File externalZipFile = externalObbFiles.get(0);
                File internalZipFile = AppHelper.getExpansionFile(zipApkName);

                try
                {
                    Log.i(LOG_TAG, "Copying external main expansion file " + externalZipFile.getName() + " to app internal space " + externalZipFile.getAbsolutePath());
                    internalZipFile.createNewFile();

                    Log.i(LOG_TAG, "Deleting external main expansion file " + externalZipFile.getName());
                    externalZipFile.delete();
                }
                catch (IOException ioe)
                {
                    ioe.printStackTrace();

                    copySuccess = false;
                }
            }
        }

        return copySuccess;
    }

    /**
     * Looks up the cached display name of the given file name, falling back to the string itself,
     * and returns the first entry whose getUrl equals it. A null or empty name yields null.
     */
    public static FileImageRequest findDbEntryByName(String dbNameString, List<FileImageRequest> dbEntries)
    {
        FileImageRequest foundEntry = null;

        if (dbNameString != null && !dbNameString.isEmpty())
        {
            String dbName = AppHelper.getCachedAppName(dbNameString);

            if (dbName == null || dbName.isEmpty())
            {
                dbName = dbNameString;
            }

            for (FileImageRequest dbEntry : dbEntries)
            {
                if (dbEntry.getUrl().equals(dbName))
                {
                    foundEntry = dbEntry;
                    break;
                }
            }
        }

        return foundEntry;
    }

    /**
     * Returns the external database entries that match the predefined auto-download and suggested
     * names, in that order, with at most one entry per name. A name matches through its cached
     * display name, or through the name without its suffix.
     */
    public static List<ImageRequest> getInstalledAppItems()
    {
        List<ImageRequest> installedApps = new ArrayList<ImageRequest>();

        List<String> predefinedAppFileNames = getAutoDownloadFileNames();
        // getAutoDownloadFileNames returns a new list from extractFileNames, so adding to it does
        // not touch the resource-backed list.
        predefinedAppFileNames.addAll(getSuggestedDownloadNames());

        List<FileImageRequest> installedDbs = getExternalDbEntries();

        for(String predefinedAppName : predefinedAppFileNames)
        {
            // Both "plant" and "plant.h2.db" look up the cache key "plant.h2.db".
            String appName = AppHelper.getCachedAppName(predefinedAppName.replace(".h2.db", "") + ".h2.db");

            if (appName == null || appName.isEmpty())
            {
                appName = predefinedAppName.replace(".h2.db", "");
            }

            for(ImageRequest installedDb : installedDbs)
            {
                if(installedDb.getUrl().equals(appName))
                {
                    installedApps.add(installedDb);
                    break;
                }
            }
        }

        return installedApps;
    }

    /**
     * Stores the abort marker as the last used database and as db_file_name first, so a selection
     * that is left unfinished opens nothing. An internal-only app with exactly one entry loads it
     * directly. With any entries, the grid is shown on the UI thread. With none, resetDbSelection
     * re-applies the stored marker, which releases the initializer without a model.
     */
    public static void showDbSelection() {
        if (startupDialogNeeded) {
            List<ImageRequest> startupChoices = collectDbChoices();
            int dbCount = startupChoices.size();

            AppHelper.setStringPref(Preferences.Keys.LAST_USED_DATABASE_NAME, DatabaseManager.abortStartupMessage);
            ConfigRegistry.getConfig("General").setProperty("db_file_name", DatabaseManager.abortStartupMessage);

            boolean allowExternalDatabases = !ConfigRegistry.getConfig("General").getBoolean("allow_internal_db_only_app", false);

            // In an internal-only app with several internal databases, this branch is skipped and
            // the grid below is shown.
            if (!allowExternalDatabases && dbCount == 1)  // internal-only App will automatically open its single internal database
            {
                // automatically load first item in list to internal-only App without further UI interaction
                startupChoices.get(0).load();
            }
            else if (dbCount >= 1) {
                final List<ImageRequest> freshChoices = new ArrayList<ImageRequest>(startupChoices);
                final List<ImageRequest> showChoices = startupChoices;

                // allow selection if user should be able to download or choose a database to load.
                AppHelper.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run() {
                        SubAppGrid databaseGrid = new SubAppGrid(showChoices, freshChoices);
                        databaseGrid.start();
                    }
                });
            } else {
                resetDbSelection();
            }
        }
    }

    /**
     * Internal entries are always included. Unless the app is internal-only, external entries are
     * appended, the scan item goes first, and the manual's database entry is replaced by the
     * manual item at index 1. Example result: [scan, manual, internal…, external without manual].
     */
    public static List<ImageRequest> collectDbChoices()
    {
        List<ImageRequest> combinedDbList = new ArrayList<ImageRequest>();

        List<FileImageRequest> embeddedDbs = getInternalDbEntries();

        // add internal dbs anyway
        combinedDbList.addAll(embeddedDbs);

        if (!ConfigRegistry.getConfig("General").getBoolean("allow_internal_db_only_app", false))
        {
            List<FileImageRequest> downloadedDbs = getExternalDbEntries();

            combinedDbList.addAll(downloadedDbs);

            combinedDbList.add(0, createScanItem());

            FileImageRequest manualDb = findDbEntryByName(getManualDownloadName(), downloadedDbs);
            boolean foundManualDownload = manualDb != null;

            if (foundManualDownload) {
                // Removes the entry by equality. The manual returns as the item from
                // createManualDownloadItem with the help icon.
                combinedDbList.remove(manualDb);
            }

            ImageRequest downloadItem = createManualDownloadItem();
            if (downloadItem != null)
            {
                combinedDbList.add(1, downloadItem);
            }
        }

        return combinedDbList;
    }

    /**
     * Builds launcher items from the predefined configuration for the entries available at the
     * current time, using the item that matches the default locale. Web links and app actions map
     * directly to items. An integrated database is shown only if its UUID resolves to a cached
     * file name. A downloadable database opens its external file if that file is present and
     * otherwise starts a download.
     */
    public static List<ImageRequest> loadLaunchScreenEntries()
    {
        List<ImageRequest> launchScreenEntries = new ArrayList<ImageRequest>();

        // If parsing fails, predefinedConfig stays null, and this returns an empty list.
        if(predefinedConfig == null)
        {
            loadPredefinedConfig();
        }

        if(predefinedConfig != null)
        {
            List<ScreenEntry> screenEntries = predefinedConfig.screenEntries;
            Locale locale = Locale.getDefault();
            Date currentDate = new Date(System.currentTimeMillis());

            for(ScreenEntry entry : screenEntries)
            {
                if(entry.isAvailable(currentDate))
                {
                    ScreenItem item = entry.findItemForLocale(locale);
                    int itemSize = ICON_SIZE;
                    if (entry.type == LaunchConfiguration.ScreenEntryType.WEBLINK)
                    {
                        WebLink link = (WebLink) item;
                        Bitmap linkIconBitmap = entry.loadIcon(item, itemSize, itemSize);
                        // The external-link tag is drawn over the configured icon to mark the item
                        // as a web link.
                        linkIconBitmap = AppHelper.overlayBitmap(linkIconBitmap, AppHelper.getResourceBitmap(DrawableResources.external_link_tag_overlay, itemSize, itemSize));

                        launchScreenEntries.add( createLinkItem(link.label.value, link.url.url, linkIconBitmap) );

                        Log.d(LOG_TAG, "Added app weblink subapp from config " + link.label.value + " (URL: " + link.url.url + ")");
                    }
                    else if (entry.type == LaunchConfiguration.ScreenEntryType.APP_ACTION)
                    {
                        AppActionEntry actionEntry = (AppActionEntry) item;
                        String actionActivityFullName = actionEntry.android.className;
                        String actionIntentName = actionEntry.android.actionName;

                        launchScreenEntries.add(createWatchItem(actionEntry.label.value, actionActivityFullName, actionIntentName, entry.loadIcon(item, itemSize, itemSize)));

                        Log.d(LOG_TAG, "Added app action subapp from config " + actionEntry.label.value +
                                " (ClassName: " + actionEntry.android.className + ", ActionName: " + actionEntry.android.actionName + ")");
                    }
                    else if (entry.type == LaunchConfiguration.ScreenEntryType.INTEGRATED_DATABASE)
                    {
                        final String dbIdString = ((IntegratedDatabase) item).databaseId.uuidString;
                        final String dbAppFileNameWithExt = AppHelper.getCachedDbFileName(dbIdString);

                        // The mapping from UUID to file name is filled only by cacheDbAppMetaData.
                        // An integrated database whose metadata has not been read yet is therefore
                        // left out.
                        if(dbAppFileNameWithExt == null || dbAppFileNameWithExt.isEmpty())
                        {
                            Log.d(LOG_TAG, "No integrated database subapp from config with DbID " + dbIdString + " found to use. Will not show this screen entry!");
                        }
                        else
                        {
                            // The configured label overrides the display name that was cached from
                            // the database itself.
                            AppHelper.cacheAppName(dbAppFileNameWithExt, item.label.value);

                            final File dbLocation = new File(AppHelper.getExpansionDir().getAbsolutePath(), dbAppFileNameWithExt);

                            launchScreenEntries.add(buildDbEntry(dbLocation, entry.loadIcon(item, itemSize, itemSize)));

                            Log.d(LOG_TAG, "Added integrated database subapp from config " + dbAppFileNameWithExt + " (DbID " + dbIdString + ")");
                        }
                    }
                    else if (entry.type == LaunchConfiguration.ScreenEntryType.DOWNLOADABLE_DATABASE)
                    {
                        DownloadableDatabase downloadEntry = (DownloadableDatabase) item;
                        final String dbIdString = downloadEntry.databaseId.uuidString;
                        final String dbAppFileNameWithExt = AppHelper.getCachedDbFileName(dbIdString);
                        final String dbAppName = item.label.value;

                        Bitmap appIconBitmap = entry.loadIcon(item, itemSize, itemSize);

                        // A UUID that is not cached gives a null name. findDbEntryByName returns
                        // null for it, and the entry is offered as a download.
                        final boolean dbAlreadyDownloaded = findDbEntryByName(dbAppFileNameWithExt, getExternalDbEntries()) != null;
                        ImageRequest fileRequest = null;

                        if(dbAlreadyDownloaded)
                        {
                            final File dbLocation = new File(ConfigRegistry.getConfig("General").getProperty("db_external_dir", "prefs-key \"db_external_dir\" not found"), dbAppFileNameWithExt);
                            fileRequest = buildDbEntry(dbLocation, appIconBitmap);
                        }
                        else
                        {
                            // The download tag is drawn over the icon only for databases that have
                            // not been downloaded yet.
                            appIconBitmap = AppHelper.overlayBitmap(appIconBitmap, AppHelper.getResourceBitmap(DrawableResources.download_tag_overlay, itemSize, itemSize));
                            fileRequest = createAppItem(dbAppName, downloadEntry.url.url, appIconBitmap);
                        }

                        launchScreenEntries.add(fileRequest);

                        Log.d(LOG_TAG, "Added " + (dbAlreadyDownloaded ? "already" : "not") + " downloaded downloadable database subapp from config " + dbAppFileNameWithExt + " (DbID " + dbIdString + ")");
                    }
                }
            }
        }

        return launchScreenEntries;
    }

    /**
     * The two lists are paired by index and must be the same size. Otherwise the method logs and
     * returns an empty list. For each pair a download item is built, and an equal installed item,
     * found through ImageRequest equality, takes its place.
     */
    private static List<ImageRequest> buildAppItems(List<String> appFileNameList, List<String> appDownloadList)
    {
        List<ImageRequest> dbList = new ArrayList<ImageRequest>();

        if(appFileNameList != null && appDownloadList != null && appFileNameList.size() == appDownloadList.size())
        {
            getExternalDbEntries();
            List<ImageRequest> installedDbs = getInstalledAppItems();

            for(int i=0; i<appFileNameList.size(); i++)
            {
                // Normalizes to one suffix for the cache lookup. Without a cached name, the
                // display name is the bare name.
                String predefinedAppNameFull = appFileNameList.get(i).replace(".h2.db", "") + ".h2.db";
                String predefinedAppNameShort = AppHelper.getCachedAppName(predefinedAppNameFull);
                if (predefinedAppNameShort == null || predefinedAppNameShort.isEmpty())
                {
                    predefinedAppNameShort = predefinedAppNameFull.replace(".h2.db", "");
                }
                String predefinedAppDownload = appDownloadList.get(i);

                ImageRequest item = createDownloadAppItem(predefinedAppNameShort, predefinedAppDownload);

                int index = installedDbs.indexOf(item);
                if(index < 0)
                {
                    dbList.add(item);
                }
                else
                {
                    dbList.add(installedDbs.get(index));
                }
            }
        }
        else
        {
            Log.e(LOG_TAG, "Error: Invalid predefined db data");
        }

        return dbList;
    }

    /**
     * Names and links are concatenated in the same order, auto-download first. A link whose file
     * name cannot be extracted drops out of the names but stays in the links, so the sizes differ
     * and buildAppItems returns an empty list.
     */
    public static List<ImageRequest> getPredefinedAppItems()
    {
        List<String> predefinedAppFileNames = new ArrayList<String>(getAutoDownloadFileNames());
        predefinedAppFileNames.addAll(getSuggestedDownloadNames());

        // The resource lists are fixed-size, so they are copied before addAll.
        List<String> predefinedAppDownloadLinks = new ArrayList<String>(getPredefinedAutoDownloadLinks());
        predefinedAppDownloadLinks.addAll(getSuggestedDownloadLinks());

        return buildAppItems(predefinedAppFileNames, predefinedAppDownloadLinks);
    }

    public static List<ImageRequest> getPredefinedAutoDownloadItems()
    {
        List<String> fileNameList = new ArrayList<String>(getAutoDownloadFileNames());
        List<String> downloadList = new ArrayList<String>(getPredefinedAutoDownloadLinks());

        return buildAppItems(fileNameList, downloadList);
    }

    public static List<ImageRequest> getOpenUriItems()
    {
        List<String> predefinedOpenUriLinks = new ArrayList<String>(getOpenUriLinks());
        List<ImageRequest> openUriItems = new ArrayList<ImageRequest>();

        int itemSize = ICON_SIZE;

        for(String openUri : predefinedOpenUriLinks)
        {
            Bitmap linkIcon = null;
            String itemName = "";

            boolean isUrl = openUri.startsWith("http");

            if (isUrl) {
                itemName = openUri.replace("http://", "").replace("www.", "");
                linkIcon = AppHelper.getResourceBitmap(DrawableResources.world, itemSize, itemSize);
            }
            else
            {
                int index = openUri.lastIndexOf("/");
                itemName = openUri.substring(index + 1);
                itemName = itemName.replaceAll("\\.", " ");
                linkIcon = AppHelper.getResourceBitmap(DrawableResources.watch, itemSize, itemSize);
            }

            openUriItems.add(createDownloadItemWithBitmap(itemName, openUri, linkIcon));
        }

        return openUriItems;
    }

    private static ImageRequest createDownloadAppItem(String appName, String downloadLink)
    {
        return createAppItem(appName, downloadLink, null);
    }

    /**
     * Builds a fresh list on every call, with one database entry per external file, in file name
     * order.
     */
    public static List<FileImageRequest> getExternalDbEntries()
    {
        List<FileImageRequest> externalEntries = new ArrayList<>();

        List<File> externalDbFiles = listExternalDbFiles();

        for(File dbFile : externalDbFiles)
        {
            externalEntries.add(createDbEntry(dbFile));
        }

        return externalEntries;
    }

    /**
     * Lists only the direct files ending in ".h2.db" in db_external_dir. The local user subfolder
     * is a directory, so it is not included. The result is sorted by name ignoring case, and it is
     * empty when the directory does not exist.
     */
    private static List<File> listExternalDbFiles()
    {
        List<File> filesToLoadAsDb = new ArrayList<File>();

        File externalDbRoot = ConfigRegistry.getConfig("General").getFile("db_external_dir", "prefs-key \"db_external_dir\" not found");

        if (externalDbRoot.isDirectory())
        {
            File[] files = externalDbRoot.listFiles();
            for (int i = 0; i < files.length; i++)
            {
                File file = files[i];
                String fileName = file.getName();

                if ( file.isFile() && fileName.endsWith(".h2.db") )
                {
                    filesToLoadAsDb.add(file);
                }
            }
        }

        Collections.sort(filesToLoadAsDb, fileNameComparator);

        return filesToLoadAsDb;
    }

    public static List<FileImageRequest> getLocalUserDbEntries()
    {
        List<FileImageRequest> localUserDbEntries = new ArrayList<FileImageRequest>();

        List<File> localUserDbFiles = listLocalUserDbFiles();

        for(File localUserFile : localUserDbFiles)
        {
            localUserDbEntries.add(createDbEntry(localUserFile));
        }

        return localUserDbEntries;
    }

    /**
     * Lists the ".h2.db" files in "<db_external_dir>/localUserCreated", sorted by name ignoring
     * case. The result is empty when the folder does not exist.
     */
    private static List<File> listLocalUserDbFiles()
    {
        List<File> localUserDbFiles = new ArrayList<File>();

        String dbExternalStoragePath = ConfigRegistry.getConfig("General").getProperty("db_external_dir", "prefs-key \"db_external_dir\" not found");
        File localUserDbDir = new File(dbExternalStoragePath + File.separator + LOCAL_USER_FOLDER);

        if (localUserDbDir.isDirectory())
        {
            File[] files = localUserDbDir.listFiles();
            for (int i = 0; i < files.length; i++)
            {
                File file = files[i];
                String fileName = file.getName();

                if ( file.isFile() && fileName.endsWith(".h2.db") )
                {
                    localUserDbFiles.add(file);
                }
            }
        }

        Collections.sort(localUserDbFiles, fileNameComparator);

        return localUserDbFiles;
    }

    /**
     * Returns a fixed-size list backed by the string array resource. Callers copy it before they
     * add to it.
     */
    public static List<String> getPredefinedAutoDownloadLinks()
    {
        return Arrays.asList(AppHelper.getStringArrayRes(ArrayResources.predefined_apps_automatic_download_links));
    }

    public static List<String> getAutoDownloadFileNames()
    {
        return extractFileNames(getPredefinedAutoDownloadLinks());
    }

    public static List<String> getOpenUriLinks()
    {
        return Arrays.asList(AppHelper.getStringArrayRes(ArrayResources.predefined_apps_open_uri_links));
    }

    public static List<String> getSuggestedDownloadLinks()
    {
        return Arrays.asList(AppHelper.getStringArrayRes(ArrayResources.predefined_apps_suggested_download_links));
    }

    public static List<String> getSuggestedDownloadNames()
    {
        return extractFileNames(getSuggestedDownloadLinks());
    }

    /**
     * Null names from blank or malformed links are skipped, so the result can be shorter than the
     * input.
     */
    public static List<String> extractFileNames(List<String> urls)
    {
        List<String> fileNames = new ArrayList<String>();

        if(urls != null){
            for(String url : urls)
            {
                String fileName = extractFileName(url);

                if(fileName != null)
                {
                    fileNames.add(fileName);
                }
            }
        }

        return fileNames;
    }

    public static String extractFileName(String targetLink)
    {
        String fileName = null;
        boolean validLink = (targetLink != null && !targetLink.trim().isEmpty());

        if(validLink)
        {
            try
            {
                URL urlObject = new URL(targetLink);
                String urlWithRedirect = urlObject.getPath();
                fileName =  URLDecoder.decode(urlWithRedirect, "UTF-8");

                int index = fileName.lastIndexOf('/');

                fileName = fileName.substring(index+1);
                fileName = fileName.trim();
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        }

        return fileName;
    }

    public static String getManualDownloadLink()
    {
        return AppHelper.getStringRes(StringResources.manual_http_download_link);
    }

    public static String getManualDownloadName()
    {
        return extractFileName(getManualDownloadLink());
    }

    /**
     * Returns null when no manual link name can be extracted. If the manual is already downloaded,
     * it becomes a database entry at its external path with the help icon. Otherwise it becomes a
     * download item labelled with the manual download string.
     */
    public static ImageRequest createManualDownloadItem()
    {
        ImageRequest item = null;

        String manualAppName = getManualDownloadName();

        if (manualAppName != null && !manualAppName.isEmpty())
        {
            FileImageRequest appToConfigure = findDbEntryByName(manualAppName, getExternalDbEntries());

            if (appToConfigure != null)
            {
                String dbExternalStoragePath = ConfigRegistry.getConfig("General").getProperty("db_external_dir", "prefs-key \"db_external_dir\" not found");
                File dbLocation = new File(dbExternalStoragePath, manualAppName);
                item = createDbEntryWithIcon(dbLocation, DrawableResources.help);
            }
            else
            {
                item = createAppItem(AppHelper.getStringRes(StringResources.download_manual), AppHelper.getStringRes(StringResources.manual_http_download_link), AppHelper.getResourceBitmap(DrawableResources.help, ICON_SIZE, ICON_SIZE));
            }
        }

        return item;
    }

    /**
     * Builds an item whose load target starts DbDownloader with the link and db_external_dir as
     * the save folder. The result returns to onActivityResult as REQUEST_DB_DOWNLOAD. A null icon
     * falls back to the download drawable. No second target is set.
     */
    private static ImageRequest createAppItem(String appName, final String downloadHttpLink, Bitmap iconBitmap)
    {
        if(iconBitmap == null){
            iconBitmap = AppHelper.getResourceBitmap(DrawableResources.download, ICON_SIZE, ICON_SIZE);
        }
        return new ImageRequest(new LoadTarget()
        {
            @Override
            public void attachListener(com.beltavio.android.backend.utils.imageloader.ResultListener listener)
            {
                File downloadTargetFolder = ConfigRegistry.getConfig("General").getFile("db_external_dir", "prefs-key \"db_external_dir\" not found");
                Activity host = (Activity) AppHelper.getContext();
                Intent downloadIntent = new Intent(host, DbDownloader.class);

                Bundle options = new Bundle();
                options.putString("download_data_string", downloadHttpLink);
                options.putString("save_folder_path", downloadTargetFolder.getAbsolutePath());
                downloadIntent.putExtras(options);

                if(host instanceof PositioningActivity)
                {
                    ((PositioningActivity)host).startActivityForResultWithCallback(downloadIntent, REQUEST_DB_DOWNLOAD, new DatabaseManager());
                }
                else
                {
                    host.startActivityForResult(downloadIntent, REQUEST_DB_DOWNLOAD);
                }
            }
        }, null, appName, iconBitmap, DEFAULT_ORDER);
    }

    private static FileImageRequest createDbEntry(File dbFile)
    {
        return buildDbEntry(dbFile, (Bitmap) null);
    }

    private static FileImageRequest createDbEntryWithIcon(File dbFile, Integer iconResource)
    {
        Bitmap imgBitmap = null;
        if(iconResource != null)
        {
            imgBitmap = AppHelper.getResourceBitmap(iconResource.intValue(), ICON_SIZE, ICON_SIZE);
        }

        return buildDbEntry(dbFile, imgBitmap);
    }

    /**
     * The display name comes from the cache, or else from the file name with the suffix and the
     * expansion file prefix removed. Example: "main.obbplant.h2.db" with expansion "main.obb"
     * gives "plant". The first target selects this database. The second target reports a local
     * user database to the listener, or offers deletion for databases that do not come from the
     * expansion file or the assets.
     */
    private static FileImageRequest buildDbEntry(final File dbFile, Bitmap icon)
    {
        final String dbFileName = dbFile.getName();
        List<File> expansionFiles = AppHelper.getExpansionFileList();
        // Without an expansion file the literal "NO_EXPANSION_FILE" is used, so the replace and
        // contains checks below match only names containing that text.
        final String expansionFileName = expansionFiles.size() > 0 ? expansionFiles.get(0).getName() : "NO_EXPANSION_FILE";
        String dbNameFull = dbFileName;
        String dbName = AppHelper.getCachedAppName(dbFileName);
        if (dbName == null || dbName.isEmpty())
        {
            // cut off external expansion archive main zip names for file-based db usage
            dbName = dbNameFull.replace(".h2.db", "").replace(expansionFileName, "");
        }

        File cachedAppIconFile = AppHelper.getAppIconFile(dbFileName);

        Bitmap iconBitmap = null;

        // a cached icon file is loaded later on, so no default icon is needed then
        if (icon != null)
        {
            iconBitmap = icon;
        }
        else if(cachedAppIconFile != null)
        {
            // A null bitmap with a cached icon file leaves the icon to be loaded from that file.
            iconBitmap = null;
        }
        else
        {
            iconBitmap = AppHelper.getResourceBitmap(DrawableResources.db_icon, ICON_SIZE, ICON_SIZE);
        }

        final boolean isExpansionDb = dbFileName.contains(expansionFileName);
        final String dbDisplayName = dbName;

        FileImageRequest dbRequest = new FileImageRequest(
                new LoadTarget()
                {
                    @Override
                    public void attachListener(com.beltavio.android.backend.utils.imageloader.ResultListener listener)
                    {
                        // db_install_dir is set before setLastUsedDb, because the initializer may
                        // run loadDefaultDb as soon as it is notified, and loadDefaultDb reads
                        // both properties.
                        ConfigRegistry.getConfig("General").setProperty("db_install_dir", dbFile.getParentFile().getAbsolutePath());
                        setLastUsedDb(dbFileName);
                        if (listener != null)
                        {
                            listener.onSuccess();
                        }
                    }
                },
                new LoadTarget()
                {
                    @Override
                    public void attachListener(com.beltavio.android.backend.utils.imageloader.ResultListener listener)
                    {
                        // A listener of a local user database opens its details. Otherwise databases
                        // extracted from the expansion file or bundled as assets cannot be deleted,
                        // because they would be recreated from their source.
                        if (listener != null && isLocalUserDb(dbFile))
                        {
                            listener.onSuccess();
                        }
                        else if (!isExpansionDb && !isAssetDb(dbFileName))
                        {
                            confirmDeleteApp(listener, dbDisplayName, dbFile, AppHelper.getContext());
                        }
                    }
                },
                dbName,
                iconBitmap,
                cachedAppIconFile,
                DEFAULT_ORDER,
                dbFile
        );

        return dbRequest;
    }

    /**
     * With a null context the file is deleted without asking. With a context, OK deletes the file
     * and Cancel does nothing. Dismissing the dialog in another way still tells the listener
     * through onCancel (onFailure); a delete calls onSuccess.
     */
    public static void confirmDeleteApp(final com.beltavio.android.backend.utils.imageloader.ResultListener listener, final String itemName, final File dbFile, final Context contextForConfirmation)
    {
        // A null context means the file is deleted at once. A non-null context must be able to
        // host an AlertDialog.
        boolean isUiContext = (contextForConfirmation != null);

        final Runnable deleteRunner = new Runnable()
        {
            @Override
            public void run() {
                Log.d(LOG_TAG, "Deleting " + itemName + ": " + dbFile.getAbsolutePath());
                dbFile.delete();
                AppHelper.clearCachedAppName(dbFile.getName());

                if (listener != null) {
                    listener.onSuccess();
                }
            }
        };

        if(isUiContext)
        {
            AlertDialog.Builder alert = AppHelper.createAlertDialogBuilder(contextForConfirmation);

            alert.setTitle(StringResources.delete_beltavio_app);
            alert.setMessage(AppHelper.getStringRes(StringResources.do_you_really_want_to_delete_your_beltavio_app) + ": '" + itemName + "'?");
            alert.setPositiveButton(StringResources.button_ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    deleteRunner.run();
                }
            });
            alert.setNegativeButton(StringResources.button_cancel, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton)
                {
                    // Canceled.
                }
            });

            AlertDialog alertDialog = alert.create();
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });
            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Only cancelling the dialog, for example with the back key or a touch outside
                    // it, reports a failure. The Cancel button only dismisses it, so the listener
                    // hears nothing.
                    if (listener != null) {
                        listener.onFailure();
                    }
                }
            });
            alertDialog.show();
        }
        else
        {
            deleteRunner.run();
        }
    }

    /**
     * Rescans the local user folder on each call and compares files by path through File equality.
     */
    public static boolean isLocalUserDb(File dbFile)
    {
        return listLocalUserDbFiles().contains(dbFile);
    }

    /**
     * Compares the exact file name with the cached asset database names. An expansion-prefixed
     * name never matches.
     */
    public static boolean isAssetDb(String dbName)
    {
        return getAssetDbNames().contains(dbName);
    }

    /**
     * The item starts the given activity class inside the app context's package, with the given
     * action. A null icon falls back to the watch drawable.
     */
    public static ImageRequest createWatchItem(String actionName, final String activityName, final String actionIntentName, Bitmap iconBitmap)
    {
        if(iconBitmap == null){
            iconBitmap = AppHelper.getResourceBitmap(DrawableResources.watch, ICON_SIZE, ICON_SIZE);
        }
        return new ImageRequest(new LoadTarget()
        {
            @Override
            public void attachListener(com.beltavio.android.backend.utils.imageloader.ResultListener listener)
            {
                Context context = AppHelper.getContext();
                Intent actionIntent = new Intent(actionIntentName);
                actionIntent.setClassName(context, activityName);
                context.startActivity(actionIntent);
            }
        }, null, actionName, iconBitmap, DEFAULT_ORDER);
    }

    public static ImageRequest createLinkItem(String linkName, String downloadHttpLink, Bitmap iconBitmap)
    {
        return createDownloadItemWithBitmap(linkName, downloadHttpLink, iconBitmap);
    }

    /**
     * Loading the item opens the URI with ACTION_VIEW, so the system chooses the handler. A null
     * image falls back to the download drawable.
     */
    public static ImageRequest createDownloadItemWithBitmap(String itemName, final String downloadHttpLink, Bitmap itemImg)
    {
        if(itemImg == null){
            itemImg = AppHelper.getResourceBitmap(DrawableResources.download, ICON_SIZE, ICON_SIZE);
        }

        ImageRequest item = new ImageRequest(new LoadTarget()
        {
            @Override
            public void attachListener(com.beltavio.android.backend.utils.imageloader.ResultListener listener)
            {
                AppHelper.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadHttpLink)));
            }
        }, null, itemName, itemImg, DEFAULT_ORDER);
        return item;
    }

    /**
     * The load target of this item starts the QR scan with its camera permission step.
     */
    public static ImageRequest createScanItem()
    {
        String scanAppString = AppHelper.getStringRes(StringResources.scan_download_qr_string);
        Bitmap scanIcon = AppHelper.getResourceBitmap(DrawableResources.scanner_symbol, ICON_SIZE, ICON_SIZE);
        ImageRequest item = new ImageRequest(new LoadTarget()
        {
            @Override
            public void attachListener(com.beltavio.android.backend.utils.imageloader.ResultListener listener)
            {
                startQrScan();
            }
        }, null, scanAppString, scanIcon, DEFAULT_ORDER);

        return item;
    }

    /**
     * On API 23 and later, a PositioningActivity host first requests the camera permission. If the
     * request is pending, this returns, and onRequestPermissionsResult calls startQrScan again
     * once the permission is granted. Otherwise the zxing CaptureActivity is started with the SCAN
     * action, and the result arrives as REQUEST_SCAN_QR.
     */
    static void startQrScan()
    {
        Activity host = (Activity) AppHelper.getContext();
        boolean needsPermission = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);

        if(host instanceof PositioningActivity && needsPermission)
        {
            PositioningActivity positioningActivity = (PositioningActivity) host;

            if(!positioningActivity.requestPermissionWithCallback(Manifest.permission.CAMERA, true, REQUEST_CAMERA_PERMISSION, new DatabaseManager()))
            {
                return;
            }
        }

        Intent startQrActivity = new Intent(host, CaptureActivity.class);
        startQrActivity.setAction("com.google.zxing.client.android.SCAN");

        if(host instanceof PositioningActivity)
        {
            ((PositioningActivity)host).startActivityForResultWithCallback(startQrActivity, REQUEST_SCAN_QR, new DatabaseManager());
        }
        else
        {
            host.startActivityForResult(startQrActivity, REQUEST_SCAN_QR);
        }
    }

    /**
     * Creates "<db_external_dir>/localUserCreated/<random UUID>.h2.db" from the stream, then
     * writes the name and icon into it through updateDbAppInfo. The copy runs on a daemon thread
     * that is joined at once, so the call is synchronous. Returns the new file, or null when the
     * copy fails or an exception occurs, in which case the file is deleted.
     */
    public static File createLocalUserDb(InputStream zipDbInputStream, String appName, Bitmap appIcon)
    {
        File zipDataFile = null;

        final String dbLocalUserFolder = LOCAL_USER_FOLDER;
        File dbRootFolder = ConfigRegistry.getConfig("General").getFile("db_external_dir", "prefs-key \"db_external_dir\" not found");
        String dbUuidString = UUID.randomUUID().toString();
        String dbNameWithUuid = dbUuidString + ".h2.db";
        String dbFileName = dbRootFolder.getAbsolutePath() + File.separator + dbLocalUserFolder;
        zipDataFile = new File(dbFileName, dbNameWithUuid);

        try
        {
            if(zipDataFile.exists())
            {
                zipDataFile.delete();
            }

            zipDataFile.getParentFile().mkdirs();
            zipDataFile.createNewFile();

            final File internalDataFile = zipDataFile;
            final InputStream dbInputStream = zipDbInputStream;
            final String dbUuid = dbUuidString;
            final String dbName = appName;
            final Bitmap dbIcon = appIcon;
            final boolean[] dbCopied = new boolean[1];

            Object splitAndReadLock = new Object();

            Thread launcherAppConfigurator = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // A length of 0 makes the free-space check pass whenever any space is
                        // free. Example: 0 minus 5,000,000 free bytes gives a negative value, so
                        // the copy proceeds.
                        dbCopied[0] = copyStreamToFile(dbInputStream, 0L, internalDataFile);
                        if (!dbCopied[0])
                        {
                            return;
                        }
                        // updateDbAppInfo starts and joins its own thread, so the name and icon
                        // are written before this thread ends.
                        updateDbAppInfo(internalDataFile, dbName, dbName, dbIcon);
                        Log.d(LOG_TAG, "Created local user db " + dbUuid);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            });

            launcherAppConfigurator.setDaemon(true);
            launcherAppConfigurator.start();
            launcherAppConfigurator.join();

            // The join completes before the flag is read, so the value written by the copy thread
            // is visible here.
            if (!dbCopied[0])
            {
                zipDataFile.delete();
                zipDataFile = null;
            }

        }
        catch (Exception e)
        {
            Log.d(LOG_TAG, "Error creating new local user db " + appName);
            zipDataFile = null;
        }

        return zipDataFile;
    }

    /**
     * Lists the database names in the expansion zip without extracting anything. Each entry is
     * built under the literal parent path "EXPANSION_ZIP_PATH", and only its name is used for
     * display.
     */
    public static List<ImageRequest> getExpansionAppItems()
    {
        String dbZipPath = "EXPANSION_ZIP_PATH";
        List<ImageRequest> expansionDbs = new ArrayList<ImageRequest>();

        // only the names of the dbs included in the expansion file, nothing is extracted here
        List<String> dbNames = listExpansionDbNames();

        for(String dbName : dbNames)
        {
            expansionDbs.add(createDbEntry(new File(dbZipPath, dbName)));
        }

        return expansionDbs;
    }

    /**
     * Includes database entries at any depth of the main expansion zip, matched case-sensitively,
     * and sorts them ignoring case. An IOException or a missing zip gives an empty list.
     */
    static List<String> listExpansionDbNames()
    {
        List<String> filesToLoadAsDb = new ArrayList<String>();

        ExpansionFileInfo mainExpansionFile = AppHelper.getMainExpansionFile();

        ZipResourceFile.ZipEntryRO[] zipEntries = null;
        try
        {
            ZipResourceFile zipResource = APKExpansionSupport.getAPKExpansionZipFile(AppHelper.getContext(), mainExpansionFile.fileVersion, -1);
            if(zipResource != null) zipEntries = zipResource.getAllEntries();
        } catch (IOException ioe)
        {
            ioe.printStackTrace();
        }

        if (zipEntries != null)
        {
            for (int z = 0; z < zipEntries.length; z++)
            {
                ZipResourceFile.ZipEntryRO zipEntry = zipEntries[z];
                String name = zipEntry.mFileName;
                if(name.endsWith(".h2.db"))
                {
                    filesToLoadAsDb.add(name);
                }
            }
        }

        Collections.sort(filesToLoadAsDb, String.CASE_INSENSITIVE_ORDER);

        return filesToLoadAsDb;
    }

    /**
     * Builds one database entry per file in the expansion directory.
     */
    public static List<FileImageRequest> getInternalDbEntries()
    {
        List<FileImageRequest> installedDbs = new ArrayList<FileImageRequest>();

        List<File> internalDbFiles = listInternalDbFiles();

        for(File dbFile : internalDbFiles)
        {
            if(dbFile != null)
            {
                installedDbs.add(createDbEntry(dbFile));
            }
        }

        return installedDbs;
    }

    /**
     * Lists the expansion directory directly, so that directory must exist when this is called.
     * The files are sorted by name ignoring case.
     */
    static List<File> listInternalDbFiles()
    {
        List<File> internalDbFiles = new ArrayList<File>();

        File assetPath = AppHelper.getExpansionDir();

        for(File possibleDbFile : assetPath.listFiles())
        {
            if(possibleDbFile.getName().endsWith(".h2.db"))
            {
                internalDbFiles.add(possibleDbFile);
            }
        }

        Collections.sort(internalDbFiles, fileNameComparator);

        return internalDbFiles;
    }

    /**
     * Like getExpansionAppItems, but for the bundled asset database names, under the literal
     * parent "APK_ASSET_PATH".
     */
    public static List<ImageRequest> getApkAssetAppItems()
    {
        String dbZipPath = "APK_ASSET_PATH";
        List<ImageRequest> expansionDbs = new ArrayList<ImageRequest>();

        List<String> dbNames = getAssetDbNames();

        for(String dbName : dbNames)
        {
            expansionDbs.add(createDbEntry(new File(dbZipPath, dbName)));
        }

        return expansionDbs;
    }

    /**
     * Orders files by name ignoring case, for example "alpha.h2.db" before "Beta.h2.db".
     */
    private static final Comparator<File> fileNameComparator = new Comparator<File>()
    {
        @Override
        public int compare(File f1, File f2)
        {
            return f1.getName().compareToIgnoreCase(f2.getName());
        }
    };

    /**
     * The source length feeds the free-space check. The input stream is closed by
     * writeStreamToFile only when the copy succeeds.
     */
    private static boolean copyFile(File source, File target) throws IOException
    {
        InputStream sourceStream = new FileInputStream(source);
        boolean copySuccessful = writeStreamToFile(sourceStream, target, source.length());
        return copySuccessful;
    }

    private static boolean copyAssetToFile(AssetFileDescriptor assetFile, File outputFile) throws IOException
    {
        InputStream sourceStream = assetFile.createInputStream();
        boolean copySuccessful = writeStreamToFile(sourceStream, outputFile, assetFile.getLength());
        return copySuccessful;
    }

    public static boolean copyStreamToFile(InputStream sourceStream, long fileLength, File outputFile) throws IOException
    {
        return writeStreamToFile(sourceStream, outputFile, fileLength);
    }

    /**
     * Opens the output, creating or truncating it, and copies only when the expected length is
     * below the free space on the output's partition. Otherwise it shows a toast with the missing
     * megabytes. A failed copy deletes the output. The dialog is shown if none exists and is
     * dismissed afterwards only while pendingOperations is zero, so a dialog held by counted
     * operations stays up.
     */
    private static boolean writeStreamToFile(InputStream sourceStream, File outputFile, long fileLength) throws IOException
    {
        boolean copySuccessful = false;

        OutputStream outputStream = new FileOutputStream(outputFile);

        if(sourceStream != null && outputStream != null)
        {
            // File.getFreeSpace reports the unallocated bytes on the partition of the output file.
            // A negative difference means the data fits.
            long missingBytes = fileLength - outputFile.getFreeSpace();

            boolean enoughSpace = (missingBytes < 0L);

            if(enoughSpace)
            {
                AppHelper.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog == null) {
                            progressDialog = new ProgressDialog(AppHelper.getContext());
                            progressDialog.show();
                        }
                    }
                });

                byte[] buffer = new byte[1024];
                int readBytes = -1;

                // Copies in chunks of 1024 bytes until read returns -1 at the end of the stream.
                while ((readBytes = sourceStream.read(buffer)) > 0)
                {
                    outputStream.write(buffer, 0, readBytes);
                }

                sourceStream.close();
                outputStream.close();
                copySuccessful = true;
            }
            else
            {
                // Integer division rounds down. Example: 1,572,864 missing bytes are reported as 1
                // MB.
                Log.e(LOG_TAG, "Not enough internal disk space. " + missingBytes / 1024L / 1024L + " MB more needed to install!");
                AppHelper.showLongToast(AppHelper.getStringRes(StringResources.not_enough_internal_disk_space) + "\n" + missingBytes / 1024L / 1024L + " " + AppHelper.getStringRes(StringResources.mb_more_needed_to_start));
            }
        }

        if (!copySuccessful)
        {
            outputFile.delete();
        }

        AppHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(progressDialog != null && pendingOperations == 0){
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });

        return copySuccessful;
    }

    /**
     * Returns true only when the state is MEDIA_MOUNTED. A read-only mount or any other state
     * shows a toast and returns false.
     */
    public static boolean isExternalStorageAvailable()
    {
        String externalStorageState = Environment.getExternalStorageState();

        boolean externalStorageIsAvailable = false;
        boolean externalStorageIsWritable = false;

        if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
        {
            externalStorageIsAvailable = externalStorageIsWritable = true;
        }
        else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState))
        {
            externalStorageIsAvailable = true;
            externalStorageIsWritable = false;
        }
        else
        {
            externalStorageIsAvailable = externalStorageIsWritable = false;
        }

        boolean canReadExternalStorage = externalStorageIsAvailable;
        boolean canWriteExternalStorage = externalStorageIsWritable;

        if(!canReadExternalStorage || !canWriteExternalStorage)
        {
            String messageString = AppHelper.getStringRes(StringResources.external_storage_not_available);
            AppHelper.showLongToast(messageString);
        }

        boolean canUseExternalStorage = (false == canReadExternalStorage || false == canWriteExternalStorage) ? false : true;
        return canUseExternalStorage;
    }

    /**
     * With null, setLastUsedDb keeps the stored name, which showDbSelection set to the abort
     * marker, and re-applies it. The initializer is then released and no model starts.
     */
    static void resetDbSelection()
    {
        // reset db to avoid startup loop
        setLastUsedDb(null);
    }

    /**
     * Under dbSwitchLock, stores the name if one is given, re-reads the stored name and, unless it
     * equals reloadDbsMarker, strips the suffix into db_file_name and wakes the initializer.
     * Example: "plant.h2.db" gives db_file_name "plant". The stored preference must not be null,
     * because equals is called on it.
     */
    static void setLastUsedDb(String dbName)
    {
        synchronized (dbSwitchLock)
        {
            if (dbName != null)
            {
                AppHelper.setStringPref(Preferences.Keys.LAST_USED_DATABASE_NAME, dbName);
            }
            String lastUsedDbName = AppHelper.getStringPref(Preferences.Keys.LAST_USED_DATABASE_NAME);

            if (!lastUsedDbName.equals(reloadDbsMarker))
            {
                String dbNameFinal = lastUsedDbName.replace(".h2.db", "");
                ConfigRegistry.getConfig("General").setProperty("db_file_name", dbNameFinal);
                dbReloadRequested = true;
                dbSwitchLock.notifyAll();
            }
        }
    }

    public static boolean connectNetwork(String host) {
        boolean connected = false;
        NetworkManager manager = ApplicationState.getCommunication();
        if (manager.isOpen()) {
            try {
                connected = manager.connectTo(host == null || host.isEmpty() ? ConfigRegistry.getConfig("General").getProperty("network_master", "127.0.0.1") : host, NetworkManager.DEFAULT_TIMEOUT, true);
                Logger.getLogger(NeighborDiscovery.class).setLevel(Level.TRACE);
                ApplicationState.getCommunication().startDiscovery(new InterfaceInfo[0]);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return connected;
    }

    public static UUID getDeviceUuid()
    {
        return ApplicationState.getDeviceId();
    }

    /**
     * Checks only that startup completed and a model exists. Unlike waitForStartup, it ignores
     * dbReady and does not block beyond the lock.
     */
    public static boolean isStartupReady()
    {
        synchronized (startupLock)
        {
            return startupComplete && null != activeDbModel;
        }
    }

    /**
     * Blocks until startup has completed, then returns whether a model is active and the database
     * reported ready. Interrupts do not end the wait.
     */
    public static boolean waitForStartup()
    {
        synchronized (startupLock)
        {
            while (!startupComplete)
            {
                try
                {
                    startupLock.wait();
                }
                catch (InterruptedException e)
                {
                    // ignore for the moment
                }
            }
            return dbReady && null != activeDbModel;
        }
    }

    /**
     * Clears the flags without taking startupLock and shuts down the model. Afterwards
     * waitForStartup blocks until markStartupComplete runs again.
     */
    public static void shutdown() {
        startupComplete = false;
        dbReady = false;
        if ( activeDbModel != null ) {
            activeDbModel.shutdown();
            activeDbModel = null;
        }
    }

    /**
     * A QR result starts DbDownloader with the scanned text. A download result clears the cached
     * metadata of the file and reopens the selection, with a toast on failure. A storage settings
     * result checks readiness or aborts, and then completes startup.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        if(requestCode == REQUEST_SCAN_QR)
        {
            if(data != null)
            {
                String scannedCode = data.getStringExtra("SCAN_RESULT");
                data.getStringExtra("SCAN_RESULT_FORMAT");

                final File downloadTargetFolder = ConfigRegistry.getConfig("General").getFile("db_external_dir", "prefs-key \"db_external_dir\" not found");

                Activity host = (Activity) AppHelper.getContext();
                Intent qrLoadingIntent = new Intent(host, DbDownloader.class);

                Bundle options = new Bundle();
                options.putString("download_data_string", scannedCode);
                options.putString("save_folder_path", downloadTargetFolder.getAbsolutePath());
                qrLoadingIntent.putExtras(options);

                if(host instanceof PositioningActivity)
                {
                    ((PositioningActivity)host).startActivityForResultWithCallback(qrLoadingIntent, REQUEST_DB_DOWNLOAD, new DatabaseManager());
                }
                else
                {
                    host.startActivityForResult(qrLoadingIntent, REQUEST_DB_DOWNLOAD);
                }
            }

        }
        else if(requestCode == REQUEST_DB_DOWNLOAD)
        {
            if(data != null)
            {
                data.getStringExtra("save_folder_path");
                String dbFileNameString = data.getStringExtra("download_filename");

                if(resultCode == Activity.RESULT_OK)
                {
                    Log.i(LOG_TAG, "Download of " + dbFileNameString + " successful");
                    AppHelper.clearCachedAppName(dbFileNameString);
                    AppHelper.setDbIconLoaded(dbFileNameString);

                    String correctAppName = dbFileNameString.replace(".h2.db", "");
                    // Only the preference is written here. db_file_name and the initializer wait
                    // are left to the selection that is reopened below.
                    AppHelper.setStringPref(Preferences.Keys.LAST_USED_DATABASE_NAME, correctAppName);

                    // Shows the selection only while startupDialogNeeded is set, so after a start
                    // with a preset name nothing is shown.
                    showStartupDialogIfNeeded();
                }
                else
                {
                    Log.i(LOG_TAG, "Download of " + dbFileNameString + " not successful");

                    AppHelper.showLongToast(AppHelper.getStringRes(StringResources.download_not_successful) + ": " + dbFileNameString);
                    showStartupDialogIfNeeded();
                }
            }
        }
        else if (requestCode == REQUEST_STORAGE_SETTINGS)
        {
            boolean gainedPermission = (resultCode == Activity.RESULT_OK);
            if(gainedPermission)
            {
                checkDbReady();
            }
            else
            {
                reportStartupAbort();
            }
            markStartupComplete();
        }
    }

    /**
     * A granted camera permission restarts the QR scan, which now skips the request. A denied one
     * returns to the selection. A granted storage permission continues the selection on a new
     * thread. A denied one marks the database not ready, completes startup and closes the
     * activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        if(requestCode == REQUEST_CAMERA_PERMISSION)
        {
            // An empty result array counts as denied.
            boolean gainedPermission = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            // If request is cancelled, the result arrays are empty.
            if (gainedPermission)
            {
                // permission was granted, do qr stuff...
                startQrScan();
            }
            else
            {
                showStartupDialogIfNeeded();
            }
        }
        else if(requestCode == PositioningActivity.OPTION_REQUEST_CODE)
        {
            boolean gainedPermission = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            // If request is cancelled, the result arrays are empty.
            if (gainedPermission)
            {
                // storage permission was granted, continue with the database selection
                Thread backendDb = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        showStartupDialogIfNeeded();
                    }
                });
                backendDb.start();
            }
            else
            {
                dbReady = false;
                PositioningActivity positioningActivity = BackgroundService.getActivity();
                // notifyAll requires holding the activity's monitor, so the call is wrapped in
                // synchronized on the same object.
                synchronized (positioningActivity) {
                    positioningActivity.notifyAll();
                }
                // Releases the thread blocked in startWithDatabase without a selection.
                // loadDefaultDb then opens whatever db_file_name holds, or nothing when it holds
                // the abort marker.
                markStartupComplete();
                positioningActivity.closeActivity();
            }
        }
    }
}
