/*
 * Turns a long press on an entry of the add-database method list into a completion of that entry.
 * Unlike a tap, it leaves the activity open, and the result goes to a MethodEntryCompleteListener.
 */
package com.beltavio.android.lbs.activities;

import android.view.View;
import android.widget.AdapterView;

import com.beltavio.android.backend.utils.imageloader.ImageRequest;

import java.util.List;

/**
 * Long click on a method entry; completes it and keeps the activity open.
 */
class MethodEntryLongClickListener implements AdapterView.OnItemLongClickListener {
    final AddDatabase activity;
    final List methodEntries;

    MethodEntryLongClickListener(AddDatabase activity, List methodEntries) {
        this.activity = activity;
        this.methodEntries = methodEntries;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
        // The position indexes the adapter's list, so both stay in the same order.
        ImageRequest entry = (ImageRequest) this.methodEntries.get(position);
        // A new listener is created for each long press.
        entry.completeWithListener(new MethodEntryCompleteListener(this));
        // Consumes the long click so no normal click follows.
        return true;
    }
}
