/*
 * Static helpers that tests call before and after they run: the service and the database are shut
 * down, and the application state can be cleared as well.
 */
package com.beltavio.android.backend;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.utils.ApplicationState;

/** Clears what one test of the app leaves to the next: the service, the open database, the startup state. */
public final class BackendReset {

    private BackendReset() {
    }

    /** The app's own shutdown, so no service or open database of an earlier test is left. */
    public static void shutDown() {
        BackgroundService.shutdown();
        CadmsDB.reset();
    }

    /** The shutdown, and no startup state left to later tests either. */
    public static void shutDownAndClear() {
        shutDown();
        // Kept apart from shutDown because the @Before methods only shut down, and only the @After
        // methods also clear the application state.
        ApplicationState.reset();
    }
}
