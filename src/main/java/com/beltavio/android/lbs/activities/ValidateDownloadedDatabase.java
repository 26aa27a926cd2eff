/*
 * Runnable that validates a freshly downloaded database file off the UI thread and then posts
 * ShowDownloadedDatabase with that file. The app-name and icon caches for the file name are reset
 * before the check.
 */
package com.beltavio.android.lbs.activities;

import com.beltavio.android.backend.backendAccess.DatabaseManager;
import com.beltavio.android.backend.utils.AppHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Background step run after a successful download; checks the new file off the UI thread.
 */
class ValidateDownloadedDatabase implements Runnable {
    final BELTAVIOLbsAppLauncher launcher;
    final String fileName;
    final String saveFolder;

    ValidateDownloadedDatabase(BELTAVIOLbsAppLauncher launcher, String saveFolder, String fileName) {
        this.launcher = launcher;
        // Order matters: the first string is the save folder, the second the file name.
        this.saveFolder = saveFolder;
        this.fileName = fileName;
    }

    public void run() {
        // validateDbFiles takes a list, so the single file is wrapped in one.
        List<File> dbFile = new ArrayList<>();
        File databaseFile = new File(this.saveFolder, this.fileName);
        dbFile.add(databaseFile);
        // The true/false pair brackets only validateDbFiles; the flag is set back to false before
        // the UI work is posted.
        DatabaseManager.runOnMainThread(true);
        // Cached name and icon state are cleared so the rebuilt grid reads them from the new file.
        AppHelper.clearCachedAppName(this.fileName);
        AppHelper.setDbIconLoaded(this.fileName);
        DatabaseManager.validateDbFiles(dbFile);
        DatabaseManager.runOnMainThread(false);
        // The grid rebuild touches views, so it is posted to the UI thread.
        AppHelper.runOnUiThread(new ShowDownloadedDatabase(this, databaseFile));
    }
}
