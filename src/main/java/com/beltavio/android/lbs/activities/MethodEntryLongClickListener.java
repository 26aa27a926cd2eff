package com.beltavio.android.lbs.activities;

import android.view.View;
import android.widget.AdapterView;

import com.beltavio.android.backend.utils.imageloader.ImageRequest;

import java.util.List;

/**
 * Long click on a method entry; completes it and keeps the activity open.
 */
class MethodEntryLongClickListener implements AdapterView.OnItemLongClickListener {
    final AddDatabase this$0;
    final List val$methodEntries;

    MethodEntryLongClickListener(AddDatabase this$0, List list) {
        this.this$0 = this$0;
        this.val$methodEntries = list;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
        // The position indexes the adapter's list, so both stay in the same order.
        ImageRequest entry = (ImageRequest) this.val$methodEntries.get(position);
        entry.completeWithListener(new MethodEntryCompleteListener(this));
        // Consumes the long click so no normal click follows.
        return true;
    }
}
