package com.beltavio.android.lbs.activities;

import java.io.File;

/**
 * UI-thread step after a download was checked.
 */
class ShowDownloadedDatabase implements Runnable {
    final ValidateDownloadedDatabase this$1;
    final File val$databaseFile;

    ShowDownloadedDatabase(ValidateDownloadedDatabase this$1, File file) {
        this.this$1 = this$1;
        this.val$databaseFile = file;
    }

    public void run() {
        // Stored before the rebuild so the grid scrolls to the new database.
        this.this$1.this$0.editedDbPath = this.val$databaseFile.getAbsolutePath();
        this.this$1.this$0.buildAppGrids();
    }
}
