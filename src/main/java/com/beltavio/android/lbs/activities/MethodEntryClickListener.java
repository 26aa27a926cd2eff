/*
 * Turns a tap on an entry of the add-database method list into a load of that entry and finishes
 * the activity right away; the load result goes to a MethodEntryLoadListener.
 */
package com.beltavio.android.lbs.activities;

import android.view.View;
import android.widget.AdapterView;

import com.beltavio.android.backend.utils.imageloader.ImageRequest;

import java.util.List;

/**
 * Click on a method entry; starts it, then closes this activity.
 */
class MethodEntryClickListener implements AdapterView.OnItemClickListener {
    /**
     * Activity that holds the list; it is finished after each tap.
     */
    final AddDatabase activity;
    final List methodEntries;

    MethodEntryClickListener(AddDatabase activity, List methodEntries) {
        this.activity = activity;
        this.methodEntries = methodEntries;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The position indexes the adapter's list, so both stay in the same order.
        ImageRequest entry = (ImageRequest) this.methodEntries.get(position);
        entry.loadWithListener(new MethodEntryLoadListener(this));
        // Closes right after starting the entry, without waiting for its result.
        this.activity.finish();
    }
}
