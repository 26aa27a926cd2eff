package com.beltavio.android.lbs.activities;

import com.beltavio.android.backend.utils.imageloader.ResultListener;

/**
 * Result of completing a function entry.
 */
class BELTAVIOLbsAppLauncher$5$1 implements ResultListener {
    final BELTAVIOLbsAppLauncher$5 this$1;

    BELTAVIOLbsAppLauncher$5$1(BELTAVIOLbsAppLauncher$5 this$1) {
        this.this$1 = this$1;
    }

    public void onSuccess() {
        // Rebuilds the grids so the completed action shows.
        this.this$1.this$0.buildAppGrids();
    }

    public void onFailure() {
    }
}
