package com.beltavio.android.lbs.activities;

import android.view.View;
import android.widget.AdapterView;

import com.beltavio.android.backend.utils.imageloader.ImageRequest;

import java.util.List;

/**
 * Click on a method entry; starts it, then closes this activity.
 */
class MethodEntryClickListener implements AdapterView.OnItemClickListener {
    final AddDatabase this$0;
    final List val$methodEntries;

    MethodEntryClickListener(AddDatabase this$0, List list) {
        this.this$0 = this$0;
        this.val$methodEntries = list;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The position indexes the adapter's list, so both stay in the same order.
        ImageRequest entry = (ImageRequest) this.val$methodEntries.get(position);
        entry.loadWithListener(new MethodEntryLoadListener(this));
        // Closes right after starting the entry, without waiting for its result.
        this.this$0.finish();
    }
}
