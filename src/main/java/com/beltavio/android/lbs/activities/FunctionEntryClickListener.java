/*
 * Turns a tap on an entry of the launcher's function list into a load of that entry, with the
 * result going to a FunctionEntryLoadListener.
 */
package com.beltavio.android.lbs.activities;

import android.view.View;
import android.widget.AdapterView;

import com.beltavio.android.backend.utils.imageloader.ImageRequest;

import java.util.List;

/**
 * Click on the function list; loads the chosen entry.
 */
class FunctionEntryClickListener implements AdapterView.OnItemClickListener {
    /**
     * Launcher whose list was tapped; the load listener reaches it through parent.
     */
    final BELTAVIOLbsAppLauncher launcher;
    final List functionEntries;

    FunctionEntryClickListener(BELTAVIOLbsAppLauncher launcher, List functionEntries) {
        this.launcher = launcher;
        this.functionEntries = functionEntries;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The position indexes the same list the adapter was built from, so both must stay in the
        // same order.
        ImageRequest entry = (ImageRequest) this.functionEntries.get(position);
        // The entry is passed along so the listener can tell which kind of request was loaded.
        entry.loadWithListener(new FunctionEntryLoadListener(this, entry));
    }
}
