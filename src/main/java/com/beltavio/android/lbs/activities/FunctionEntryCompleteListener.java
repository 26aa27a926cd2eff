package com.beltavio.android.lbs.activities;

import com.beltavio.android.backend.utils.imageloader.ResultListener;

/**
 * Result of completing a function entry.
 */
class FunctionEntryCompleteListener implements ResultListener {
    final FunctionEntryLongClickListener this$1;

    FunctionEntryCompleteListener(FunctionEntryLongClickListener this$1) {
        this.this$1 = this$1;
    }

    public void onSuccess() {
        // Rebuilds the grids so the completed action shows.
        this.this$1.this$0.buildAppGrids();
    }

    public void onFailure() {
    }
}
