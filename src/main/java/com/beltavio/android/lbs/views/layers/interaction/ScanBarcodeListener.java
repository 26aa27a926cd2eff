/*
 * Click listener that starts the ZXing CaptureActivity for a result. It builds the intent on
 * AppHelper's context and uses BARCODE_SCAN_REQUEST as the request code, so the scan comes back to
 * the activity's onActivityResult under that code.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.content.Intent;
import android.view.View;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.lbs.activities.LbsActivity;
import com.google.zxing.client.android.CaptureActivity;

/**
 * Opens the QR scanner; its result arrives in the activity under QR_SCAN_REQUEST.
 */
class ScanBarcodeListener
        implements View.OnClickListener {
    final SearchScreenLayout owner;

    ScanBarcodeListener(SearchScreenLayout owner) {
        this.owner = owner;
    }

    public void onClick(View v) {
        Intent intent = new Intent(AppHelper.getContext(), CaptureActivity.class);
        // The scanner is started by this action name as well as by class.
        intent.setAction("com.google.zxing.client.android.SCAN");
        // Started from the owner's activity because a result can only be delivered to an activity.
        owner.activity.startActivityForResult(intent, LbsActivity.BARCODE_SCAN_REQUEST);
    }
}
