/*
 * Launcher screen that shows a header, a grid of predefined apps, a grid of the user's downloaded
 * and locally created databases, and a function list for manual download and for adding a
 * database. Each onResume sets up AppHelper, loads configurations and, once the storage permission
 * is granted, refreshLayout builds the grids and may start one automatic database download through
 * DbDownloader. The download result arrives in onActivityResult, where the file is validated on a
 * background task and the grids are rebuilt on the UI thread. The following onResume starts the
 * next download, so downloads run one at a time. The fields pendingDownloads, failedDownloads,
 * downloadsStopped and downloadAborted carry this chain between calls.
 */
package com.beltavio.android.lbs.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import at.ixdavan.bauinf.utils.ConfigRegistry;

import com.beltavio.android.backend.PositioningActivity;
import com.beltavio.android.backend.backendAccess.DatabaseManager;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.utils.DbDownloader;
import com.beltavio.android.backend.utils.Preferences;
import com.beltavio.android.backend.utils.imageloader.FileImageRequest;
import com.beltavio.android.backend.utils.imageloader.ImageListAdapter;
import com.beltavio.android.backend.utils.imageloader.ImageRequest;
import com.beltavio.android.backend.utils.imageloader.LoadTarget;
import com.beltavio.android.backend.utils.imageloader.ResultListener;
import com.beltavio.android.lbs.ColorRes;
import com.beltavio.android.lbs.DrawableRes;
import com.beltavio.android.lbs.Layouts;
import com.beltavio.android.lbs.ResourceIds;
import com.beltavio.android.lbs.ViewIds;
import com.beltavio.android.lbs.activities.generic.GenericLbsApp;
import com.beltavio.android.lbs.views.layers.interaction.ExpandableGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Launcher that lists the predefined, downloaded and user-created apps and starts the selected one.
 */
public class BELTAVIOLbsAppLauncher extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    public static final String TAG = BELTAVIOLbsAppLauncher.class.getSimpleName();

    /**
     * Once true, startNextDownload starts nothing more. It becomes true when no predefined
     * auto-download item is left or after a connection error, and is cleared only in onCreate.
     */
    private boolean downloadsStopped = false;
    /**
     * Set from the downloader's result when the user aborted. While it is true, refreshLayout
     * skips startNextDownload altogether.
     */
    private boolean downloadAborted = false;
    /**
     * Items whose download was started; onActivityResult matches returned files against them by
     * name and removes the matches.
     */
    private List<ImageRequest> pendingDownloads = new ArrayList<>();
    /**
     * Items whose download failed without a user abort; startNextDownload skips them, so a failing
     * item is not retried on every resume.
     */
    private List<ImageRequest> failedDownloads = new ArrayList<>();
    /**
     * Reassigned with the local user database entries each time buildAppGrids runs while
     * non-internal databases are allowed.
     */
    List<FileImageRequest> privateApps = new ArrayList<>();

    /**
     * Absolute path of the last downloaded or edited database; buildAppGrids scrolls the user grid
     * to the entry whose cache file has this path.
     */
    String editedDbPath = null;
    /**
     * Scroll position saved in onPause and restored in refreshLayout; both stay -1 until the first
     * pause.
     */
    private int scrollX = -1;
    private int scrollY = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView adds content, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // Removes the Applicationbar
        setContentView(Layouts.beltavio_lbs_app_launcher);

        downloadsStopped = false;
        downloadAborted = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, before the configurations are loaded and the layout is built, so
        // that the later AppHelper and DatabaseManager calls see the app's strings and data
        // folder.
        AppHelper.setup(this, getString(ResourceIds.spot_app_name), getString(ResourceIds.spot_app_data_folder_name),
                getString(ResourceIds.app_base64_key), getString(ResourceIds.app_expansion_file_1_app_version), getString(ResourceIds.app_expansion_file_1_size_bytes),
                getString(ResourceIds.app_expansion_file_2_app_version), getString(ResourceIds.app_expansion_file_2_size_bytes));

        DatabaseManager.loadConfigurations(true);

        // Initiate the layout if all permissions have been granted. If not this is repeated when they have been granted.
        checkStoragePermission();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The position is stored here because the grids are rebuilt on resume, and refreshLayout
        // scrolls back to it afterwards.
        ScrollView scrollView = (ScrollView) findViewById(ViewIds.app_grid_scrollview);
        scrollX = scrollView.getScrollX();
        scrollY = scrollView.getScrollY();
    }

    /**
     * Checks to see if the user has granted storage permissions, and requests it if necessary.
     * Otherwise it simply continues to refreshing the layout.
     */
    private void checkStoragePermission() {
        // Uses PositioningActivity.OPTION_REQUEST_CODE, which onRequestPermissionsResult matches.
        // When checkPermission returns false, the layout is built only after the user grants the
        // permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || AppHelper.checkPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true, PositioningActivity.OPTION_REQUEST_CODE, null)) {
            refreshLayout();
        }
    }

    /**
     * Initializes all the grids, then possibly starts a download, then initializes all the grids again
     * if the download was aborted or no further download is pending.
     */
    private void refreshLayout() {
        // The first build shows the current state. The second build runs only when no download was
        // started (aborted, stopped, or nothing left). When a download did start, the rebuild
        // comes from its result in onActivityResult.
        buildAppGrids();

        if (downloadAborted || startNextDownload()) {
            buildAppGrids();
        }

        // Restore the scroll position saved in onPause.
        ScrollView scrollView = (ScrollView) findViewById(ViewIds.app_grid_scrollview);
        scrollView.smoothScrollTo(scrollX, scrollY);
    }

    /**
     * Fills all app grids and the function list.
     */
    final void buildAppGrids() {
        // If "allow_internal_db_only_app" setting is activated, only show predefined apps.
        boolean allowOnlyInternalDb = ConfigRegistry.getConfig("General").getBoolean("allow_internal_db_only_app", false);
        // Each call reloads every entry from DatabaseManager and replaces the adapters and
        // listeners. It runs from refreshLayout, from the background result tasks on the UI
        // thread, and after a successful long click in the function list.
        boolean useCustomHeader = ConfigRegistry.getConfig("General").getBoolean("use_custom_launcher_title_logo", false);
        Integer titleFontColor = AppHelper.getColorRes(ColorRes.appLauncherTitleFontColor);
        Integer contentFontColor = AppHelper.getColorRes(ColorRes.appLauncherContentFontColor);

        View standardHeader = findViewById(ViewIds.standardLogoTitle);
        View customHeader = findViewById(ViewIds.customLogoTitle);
        if (!useCustomHeader) {
            TextView appNameTV = (TextView) findViewById(ViewIds.launcherAppNameTitle);
            appNameTV.setText(AppHelper.getStringRes(ResourceIds.spot_app_name));
            appNameTV.setTextColor(titleFontColor);
            standardHeader.setVisibility(View.VISIBLE);
            customHeader.setVisibility(View.GONE);
            // Click on the whole title opens the app's own store page.
            standardHeader.setClickable(true);
            standardHeader.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AppHelper.openOwnStorePage();
                }
            });
        } else {
            standardHeader.setVisibility(View.GONE);
            customHeader.setVisibility(View.VISIBLE);
            View customImage = findViewById(ViewIds.customAppLogo);
            customImage.setClickable(true);
            customImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The app logo opens the configured web link; when that string is null or
                    // empty, it falls back to the app's own store page.
                    String secondaryUrl = AppHelper.getStringRes(ResourceIds.launcher_header_app_weblink);
                    if (secondaryUrl != null && !secondaryUrl.isEmpty())
                        AppHelper.openUrl(secondaryUrl);
                    else
                        AppHelper.openOwnStorePage();
                }
            });
            View customCompanyLogo = findViewById(ViewIds.customCompanyLogo);
            customCompanyLogo.setClickable(true);
            customCompanyLogo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String secondaryUrl = AppHelper.getStringRes(ResourceIds.launcher_header_company_weblink);
                    if (secondaryUrl != null && !secondaryUrl.isEmpty())
                        AppHelper.openUrl(secondaryUrl);
                }
            });
        }

        List<ImageRequest> predefinedAppEntries = DatabaseManager.loadLaunchScreenEntries();

        final List<ImageRequest> databaseGridEntries = new ArrayList<>();
        databaseGridEntries.addAll(predefinedAppEntries);
        View publicAppHeader = findViewById(ViewIds.public_apps_section);
        // With no predefined entries, the whole public section header is hidden and the grid keeps
        // whatever adapter it had.
        boolean hasPredefinedEntries = databaseGridEntries.size() > 0;
        publicAppHeader.setVisibility(hasPredefinedEntries ? View.VISIBLE : View.GONE);
        if (hasPredefinedEntries) {
            ExpandableGridView predefinedGrid = (ExpandableGridView) findViewById(ViewIds.predefined_app_grid);
            predefinedGrid.setExpanded(true);
            for (ImageRequest entry : databaseGridEntries) {
                entry.setTextColor(contentFontColor);
            }
            predefinedGrid.setAdapter(
                    new ImageListAdapter(AppHelper.getContext(),
                            Layouts.icon_text_launcher_gallery_item, databaseGridEntries));
            // One listener handles both clicks and long clicks and is given the same list that the
            // adapter shows.
            DatabaseListListener predefinedGridListListener = new DatabaseListListener(this, databaseGridEntries);
            predefinedGrid.setOnItemClickListener(predefinedGridListListener);
            predefinedGrid.setOnItemLongClickListener(predefinedGridListListener);
        }

        final List<ImageRequest> userDatabaseEntries = new ArrayList<>();
        // With allow_internal_db_only_app set, this list stays empty, so the private section below
        // is hidden.
        if (!allowOnlyInternalDb) {
            List<FileImageRequest> scannedEntries = DatabaseManager.getExternalDbEntries();
            userDatabaseEntries.addAll(scannedEntries);
            privateApps = DatabaseManager.getLocalUserDbEntries();
            userDatabaseEntries.addAll(privateApps);
            // Remove the entries that are already shown in the predefined grid.
            userDatabaseEntries.removeAll(predefinedAppEntries);
        }

        // This is decided before the manual download entry is removed below, so that entry alone
        // still makes the private section header visible.
        boolean hasPrivateEntries = userDatabaseEntries.size() > 0;
        View privateAppHeader = findViewById(ViewIds.private_apps_section);
        privateAppHeader.setVisibility(hasPrivateEntries ? View.VISIBLE : View.GONE);

        if (hasPrivateEntries) {
            // Remove the special "manual download" entry from the grid if it exists.
            FileImageRequest downloadEntry = DatabaseManager.findDbEntryByName(DatabaseManager.getManualDownloadName(),
                    (List) userDatabaseEntries);
            if (downloadEntry != null)
                userDatabaseEntries.remove(downloadEntry);

            ExpandableGridView downloadedGrid = (ExpandableGridView) findViewById(ViewIds.scanned_app_grid);
            downloadedGrid.setExpanded(true);
            for (ImageRequest entry : userDatabaseEntries) {
                entry.setTextColor(contentFontColor);
            }
            downloadedGrid.setAdapter(
                    new ImageListAdapter(AppHelper.getContext(),
                            Layouts.icon_text_launcher_gallery_item, userDatabaseEntries));
            DatabaseListListener downloadedGridListListener =
                    new DatabaseListListener(this, userDatabaseEntries);
            downloadedGrid.setOnItemClickListener(downloadedGridListListener);
            downloadedGrid.setOnItemLongClickListener(downloadedGridListListener);

            // After a download or an edit, the grid is told to scroll to the affected entry. The
            // cast holds because both sources of this list return FileImageRequest entries.
            if (editedDbPath != null) {
                for (int i = 0; i < userDatabaseEntries.size(); i++) {
                    FileImageRequest entry = (FileImageRequest) userDatabaseEntries.get(i);
                    if (entry.getCacheFile().getAbsolutePath().equals(editedDbPath)) {
                        downloadedGrid.setNextScrollTargetItem(i);
                        break;
                    }
                }
            }
        }

        // Generate the entries of the launch function list.
        ListView functionList = (ListView) findViewById(ViewIds.launchFunctionList);
        final List<ImageRequest> functionEntries = new ArrayList<>();
        // Can be null, in which case only the "add" entry (if allowed) goes into the function
        // list.
        ImageRequest manualDownloadEntry = DatabaseManager.createManualDownloadItem(); // Manual Download method
        if (manualDownloadEntry != null)
            functionEntries.add(manualDownloadEntry);
        // Adding a database (scan or new) is offered unless only internal databases are allowed.
        if (!allowOnlyInternalDb) {
            // Loading this entry only starts AddDatabase; its listener is never called, so
            // onSuccess below never opens a database for it.
            functionEntries.add(new ImageRequest(new LoadTarget() {
                @Override
                public void attachListener(ResultListener listener) {
                    startActivity(new Intent(BELTAVIOLbsAppLauncher.this, AddDatabase.class));
                }
            }, null, AppHelper.getStringRes(ResourceIds.add_beltavio_app),
                    AppHelper.getResourceBitmap(DrawableRes.default_user_created_db_icon, 250, 250), 0));
        }

        // With no entry the whole list is hidden.
        if (functionEntries.size() > 0) {
            for (ImageRequest entry : functionEntries) {
                entry.setTextColor(contentFontColor);
            }
            functionList.setAdapter(
                    new ImageListAdapter(AppHelper.getContext(),
                            Layouts.centered_text_icon_menu_row, functionEntries));
            functionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // Only entries that are FileImageRequest open a database on success. The
                    // database opened is the one named by the LAST_USED_DATABASE_NAME preference,
                    // not the entry itself.
                    final ImageRequest entry = functionEntries.get(position);
                    entry.loadWithListener(new ResultListener() {
                        @Override
                        public void onSuccess() {
                            if (entry instanceof FileImageRequest) { // If a database was loaded
                                String className = AppHelper.getStringPref(Preferences.Keys.LAST_USED_DATABASE_NAME);
                                openDatabase(className);
                            }
                        }

                        @Override
                        public void onFailure() {
                            // Launcher requires no reaction.
                        }
                    });
                }
            });
            // Long click rebuilds the grids on success.
            functionList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                    ImageRequest entry = functionEntries.get(position);
                    // A successful completion may change which databases exist, so the grids are
                    // rebuilt.
                    entry.completeWithListener(new ResultListener() {
                        @Override
                        public void onSuccess() {
                            buildAppGrids();
                        }

                        @Override
                        public void onFailure() {
                            // Launcher requires no reaction.
                        }
                    });
                    return true;
                }
            });
        } else {
            functionList.setVisibility(View.GONE);
        }
    }

    /**
     * Starts the next pending download (if none are pending, returns true,
     * otherwise starts a download and returns false).
     *
     * @return true if no further download was started.
     */
    private boolean startNextDownload() {
        // Picks the first predefined auto-download item that is neither installed nor failed, and
        // uses its index k into the links list. This requires that list to have the same order and
        // length. Example: items [A, B, C] with A installed and B failed give k = 2, so link 2 is
        // downloaded for C.
        if (downloadsStopped)
            return true;

        downloadAborted = false;
        ImageRequest failedRequest = null;
        List<ImageRequest> userDbs = DatabaseManager.getInstalledAppItems();
        List<ImageRequest> predefinedEntries = DatabaseManager.getPredefinedAutoDownloadItems();
        int k;
        for (k = 0; k < predefinedEntries.size(); k++) {
            ImageRequest item = predefinedEntries.get(k);
            if (!failedDownloads.contains(item) && !userDbs.contains(item)) {
                failedRequest = item;
                break;
            }
        }
        // When no candidate is found, downloads stay stopped for the life of this activity, since
        // only onCreate clears the flag.
        downloadsStopped = failedRequest == null;

        if (downloadsStopped)
            return true;

        List<String> predefinedEntryLinks = DatabaseManager.getPredefinedAutoDownloadLinks();
        // Recorded so that onActivityResult can match the returned file name to this item.
        pendingDownloads.add(failedRequest);
        startDbDownload(predefinedEntryLinks.get(k));
        return false;
    }

    /**
     * Starts the downloads for a database from the data string given.
     *
     * @param downloadData The string containing the download data.
     */
    private void startDbDownload(String downloadData) {
        // The file is saved to the General config's external database folder. DbDownloader
        // receives the download data and this folder through extras and reports back under
        // REQUEST_DB_DOWNLOAD.
        File installDir = ConfigRegistry.getConfig("General").getFile("db_external_dir", "prefs-key \"db_external_dir\" not found");
        Intent downloaderIntent = new Intent(this, DbDownloader.class);
        Bundle downloaderArgs = new Bundle();
        downloaderArgs.putString("download_data_string", downloadData);
        downloaderArgs.putString("save_folder_path", installDir.getAbsolutePath());
        downloaderIntent.putExtras(downloaderArgs);
        startActivityForResult(downloaderIntent,
                DatabaseManager.REQUEST_DB_DOWNLOAD);
    }


    /**
     * Starts the generic LBS app with the given database.
     *
     * @param dbToLoadName The name of the database to load.
     */
    final void openDatabase(String dbToLoadName) {
        // GenericLbsApp finds the database to load in the "DbToLoadName" extra.
        Intent startNavComputerIntent = new Intent(getApplicationContext(), GenericLbsApp.class);
        startNavComputerIntent.putExtra("DbToLoadName", dbToLoadName);
        startActivity(startNavComputerIntent);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == DatabaseManager.REQUEST_SCAN_QR) {
            Log.d(TAG, "In OnActivityResult request: IMAGE_CODE_READER_ACTIVITY");
            if (data != null) {
                String resultStr = data.getStringExtra("SCAN_RESULT"); // Contains the barcode value.
                String barcodeFormat = data.getStringExtra("SCAN_RESULT_FORMAT"); // The barcode format, such as "QR_CODE"
                // The scanned text itself is the download data string; the downloader's result
                // returns through the REQUEST_DB_DOWNLOAD branch below.
                startDbDownload(resultStr);
                // The reaction to the download is handled in onActivityResult.
            }
        } else if (requestCode == DatabaseManager.REQUEST_DB_DOWNLOAD) {
            Log.d(TAG, "In OnActivityResult request: DB_DOWNLOADER_ACTIVITY");
            if (data != null) {
                String filename = data.getStringExtra("download_filename");
                String saveFolderPath = data.getStringExtra("save_folder_path");
                if (filename != null) {
                    // Both the file name and each pending item's URL have ".h2.db" removed before
                    // comparing. For example, "city.h2.db" and a URL "city" both become "city" and
                    // match.
                    String downloadName = filename.replace(".h2.db", "");
                    ImageRequest pendingItem = null;
                    boolean successfulDownload = false;
                    List<ImageRequest> matchedItems = new ArrayList<>();
                    for (ImageRequest item : pendingDownloads) {
                        if (downloadName.equals(item.getUrl().replace(".h2.db", ""))) {
                            pendingItem = item;
                            // Set whenever some pending item matches, whatever the result code. If
                            // several items match, pendingItem keeps the last one.
                            successfulDownload = true;
                            matchedItems.add(pendingItem);
                        }
                    }
                    pendingDownloads.removeAll(matchedItems);

                    if (resultCode == RESULT_OK) {
                        Log.i(TAG, "Download of " + filename + " successful");
                        final String finalSaveFolder = saveFolderPath;
                        final String finalFileName = filename;
                        // Validation runs off the UI thread. runOnMainThread is switched on just
                        // before and off just after, around the cached-name, icon and validation
                        // calls. The grid rebuild then goes back to the UI thread because it
                        // touches views.
                        AppHelper.runUnimportantTask(new Runnable() {
                            @Override
                            public void run() {
                                List<File> dbFile = new ArrayList<>();
                                final File databaseFile = new File(finalSaveFolder, finalFileName);
                                dbFile.add(databaseFile);
                                DatabaseManager.runOnMainThread(true);
                                AppHelper.clearCachedAppName(finalFileName);
                                AppHelper.setDbIconLoaded(finalFileName);
                                DatabaseManager.validateDbFiles(dbFile);
                                DatabaseManager.runOnMainThread(false);
                                AppHelper.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Setting the path before rebuilding makes the user grid
                                        // scroll to the new database.
                                        editedDbPath = databaseFile.getAbsolutePath();
                                        buildAppGrids();
                                    }
                                });
                            }
                        });
                    } else {
                        Log.i(TAG, "Download of " + filename + " not successful");
                        // The aborted flag makes the next refreshLayout skip starting another
                        // download.
                        downloadAborted = data.getBooleanExtra("download_was_user_aborted", false);
                        boolean connectivityIssue = data.getBooleanExtra("connection_error", false);
                        // A connection error stops all further automatic downloads. Otherwise, a
                        // matched item that failed without a user abort is recorded so that
                        // startNextDownload skips it.
                        if (connectivityIssue)
                            downloadsStopped = true; // If a connection issue occurred, no more downloads are started.
                        else {
                            if (successfulDownload) {
                                if (!downloadAborted)
                                    failedDownloads.add(pendingItem);
                            }
                        }
                        AppHelper.showLongToast(AppHelper.getStringRes(ResourceIds.download_not_successful) + ": " + filename);
                    }
                }
            }
        } else if (requestCode == DatabaseDetailsInput.resultRequestCode) {
            Log.d(TAG, "In OnActivityResult request: EDIT_USER_CREATED_DB_REQUEST_CODE");
            if (data != null) {
                // The path is stored even when the result is not OK, so the next grid build
                // scrolls to that entry if it still exists.
                editedDbPath = data.getStringExtra("db_modify_filepath_key");
                final File databaseFile = editedDbPath != null ? new File(editedDbPath) : null;
                // A created or edited database gets its name and icon cached again, as after a
                // download; a deleted one has no file left.
                if (resultCode == RESULT_OK && databaseFile != null && databaseFile.exists()) {
                    AppHelper.runUnimportantTask(new Runnable() {
                        @Override
                        public void run() {
                            List<File> dbFile = new ArrayList<>();
                            dbFile.add(databaseFile);
                            AppHelper.clearCachedAppName(databaseFile.getName());
                            AppHelper.setDbIconLoaded(databaseFile.getName());
                            DatabaseManager.validateDbFiles(dbFile);
                            AppHelper.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    buildAppGrids();
                                }
                            });
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PositioningActivity.OPTION_REQUEST_CODE) {
            // After a grant, the check runs again and now passes on to refreshLayout. An empty
            // result (dialog cancelled) counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkStoragePermission();
            } else {
                finish(); // The App Launcher does not work without storage permission.
            }
        }
    }
}
