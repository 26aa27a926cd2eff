/*
 * Runnable that records the absolute path of a downloaded database file on the parent's launcher,
 * then rebuilds the launcher's app grids so that they use that stored path.
 */
package com.beltavio.android.lbs.activities;

import java.io.File;

/**
 * UI-thread step after a download was checked.
 */
class ShowDownloadedDatabase implements Runnable {
    final ValidateDownloadedDatabase parent;
    final File databaseFile;

    ShowDownloadedDatabase(ValidateDownloadedDatabase parent, File databaseFile) {
        this.parent = parent;
        this.databaseFile = databaseFile;
    }

    public void run() {
        // Stored before the rebuild so the grid scrolls to the new database.
        this.parent.launcher.editedDbPath = this.databaseFile.getAbsolutePath();
        this.parent.launcher.buildAppGrids();
    }
}
