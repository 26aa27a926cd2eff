package com.beltavio.android.lbs.activities;

import com.beltavio.android.backend.utils.imageloader.ResultListener;

/**
 * Result of loading a method entry; nothing needs to happen.
 */
class MethodEntryLoadListener implements ResultListener {
    final MethodEntryClickListener this$1;

    MethodEntryLoadListener(MethodEntryClickListener this$1) {
        this.this$1 = this$1;
    }

    /**
     * The started activity handles the outcome.
     */
    public void onSuccess() {
    }

    public void onFailure() {
    }
}
