package com.beltavio.android.lbs.activities;

import android.view.View;
import android.widget.AdapterView;

import com.beltavio.android.backend.utils.imageloader.ImageRequest;

import java.util.List;

/**
 * Click on the function list; loads the chosen entry.
 */
class FunctionEntryClickListener implements AdapterView.OnItemClickListener {
    final BELTAVIOLbsAppLauncher this$0;
    final List val$functionEntries;

    FunctionEntryClickListener(BELTAVIOLbsAppLauncher this$0, List list) {
        this.this$0 = this$0;
        this.val$functionEntries = list;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The position indexes the same list the adapter was built from, so both must stay in the
        // same order.
        ImageRequest entry = (ImageRequest) this.val$functionEntries.get(position);
        entry.loadWithListener(new FunctionEntryLoadListener(this, entry));
    }
}
