/*
 * Turns a long press on an entry of the launcher's function list into a completion of that entry,
 * reported to a FunctionEntryCompleteListener.
 */
package com.beltavio.android.lbs.activities;

import android.view.View;
import android.widget.AdapterView;

import com.beltavio.android.backend.utils.imageloader.ImageRequest;

import java.util.List;

/**
 * Long click on the function list; completes the chosen entry.
 */
class FunctionEntryLongClickListener implements AdapterView.OnItemLongClickListener {
    /**
     * Launcher reached by the complete listener through parent, so it can rebuild its grids.
     */
    final BELTAVIOLbsAppLauncher launcher;
    final List functionEntries;

    FunctionEntryLongClickListener(BELTAVIOLbsAppLauncher launcher, List functionEntries) {
        this.launcher = launcher;
        this.functionEntries = functionEntries;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
        // The position indexes the adapter's list, so the two must stay in the same order.
        ImageRequest entry = (ImageRequest) this.functionEntries.get(position);
        // The listener receives only this object, not the entry itself.
        entry.completeWithListener(new FunctionEntryCompleteListener(this));
        // Consumes the long click so no normal click follows.
        return true;
    }
}
