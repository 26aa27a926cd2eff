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
    final BELTAVIOLbsAppLauncher this$0;
    final String val$finalFileName;
    final String val$finalSaveFolder;

    ValidateDownloadedDatabase(BELTAVIOLbsAppLauncher this$0, String str, String str2) {
        this.this$0 = this$0;
        // Order matters: the first string is the save folder, the second the file name.
        this.val$finalSaveFolder = str;
        this.val$finalFileName = str2;
    }

    public void run() {
        List<File> dbFile = new ArrayList<>();
        File databaseFile = new File(this.val$finalSaveFolder, this.val$finalFileName);
        dbFile.add(databaseFile);
        DatabaseManager.runOnMainThread(true);
        // Cached name and icon state are cleared so the rebuilt grid reads them from the new file.
        AppHelper.clearCachedAppName(this.val$finalFileName);
        AppHelper.setDbIconLoaded(this.val$finalFileName);
        DatabaseManager.validateDbFiles(dbFile);
        DatabaseManager.runOnMainThread(false);
        // The grid rebuild touches views, so it is posted to the UI thread.
        AppHelper.runOnUiThread(new ShowDownloadedDatabase(this, databaseFile));
    }
}
